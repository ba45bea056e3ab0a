package elteRio;

import android.graphics.Bitmap;

import app.audio.recording.BitmapLoadTask;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;

/**
 * Callback that discards the loaded bitmap; the host argument is not kept.
 */
public class EmptyBitmapListener implements BitmapLoadTask.BitmapCallback {

    public EmptyBitmapListener(noteMain host) {
    }

	@Override
    public void onBitmapLoaded(Bitmap bitmap) {
    }
}
