/*
 * Accepts an ImageDownloadTask result and discards it; neither the host nor the bitmap is kept or
 * used.
 */
package app.notes.listener;

import android.graphics.Bitmap;

import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;

public class EmptyBitmapListener implements ImageDownloadTask.OnPostExecuteListener {

    public EmptyBitmapListener(noteMain host) {
    }

	@Override
    public void onPostResult(Bitmap bitmap) {
    }
}
