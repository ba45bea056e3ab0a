package app.exercise.dialog;

import app.audio.recording.BitmapLoadTask;

import android.graphics.Bitmap;

import com.brineria.xgntbkt.columns.gh.lessonMain;

/**
 * Delivers a loaded bitmap into the lesson screen's slide image, replacing whatever it showed.
 */
public class LessonImageSetter implements BitmapLoadTask.BitmapCallback {
    public final lessonMain lesson;

    public LessonImageSetter(lessonMain lesson) {
        this.lesson = lesson;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        lesson.slideImage.setImageBitmap(bitmap);
    }
}
