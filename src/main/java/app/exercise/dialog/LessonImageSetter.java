/*
 * Does the same as the full-screen setter, but puts the downloaded bitmap into the lesson screen's
 * slide image view.
 */
package app.exercise.dialog;

import com.brineria.xgntbkt.utilitis.ImageDownloadTask;

import android.graphics.Bitmap;

import com.brineria.xgntbkt.columns.gh.lessonMain;

public class LessonImageSetter implements ImageDownloadTask.OnPostExecuteListener {
    public final lessonMain lesson;

    public LessonImageSetter(lessonMain lesson) {
        this.lesson = lesson;
    }

    @Override
    public void onPostResult(Bitmap bitmap) {
        lesson.slideImage.setImageBitmap(bitmap);
    }
}
