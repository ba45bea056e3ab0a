/*
 * Receives the bitmap an image download task delivers when it finishes and shows it in the
 * full-screen screen's slide image view.
 */
package app.exercise.dialog;

import com.brineria.xgntbkt.utilitis.ImageDownloadTask;

import android.graphics.Bitmap;

import com.brineria.xgntbkt.columns.gh.FullScreenClass;

public class FullScreenImageSetter implements ImageDownloadTask.OnPostExecuteListener {

    public final FullScreenClass screen;

    public FullScreenImageSetter(FullScreenClass fsc) {
        this.screen = fsc;
    }

    @Override
    public void onPostResult(Bitmap bitmap) {
        this.screen.slideImage.setImageBitmap(bitmap);
    }
}
