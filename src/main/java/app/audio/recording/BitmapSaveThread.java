/*
 * Writes a Bitmap to a file path on its own thread, choosing PNG or JPEG from the path. It then
 * closes the given input stream once the attempt is over, whether or not anything was written.
 * Failures are only printed, so the caller gets no result.
 */
package app.audio.recording;

import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapSaveThread extends Thread {
    public final Bitmap bitmap;
    public final String path;
    public final InputStream stream;

    public BitmapSaveThread(ImageDownloadTask bitmapLoadTask, Bitmap bitmap, String path, InputStream inputStream) {
        this.bitmap = bitmap;
        this.path = path;
        this.stream = inputStream;
    }

    @Override
    public void run() {
        try {
            if (bitmap.getByteCount() > 0) {
                Bitmap.CompressFormat outputFormat;
                // The test is case sensitive: "a.png" gives PNG, while "a.PNG" or "a.jpg" gives
                // JPEG.
                if (path.endsWith(".png")) {
                    outputFormat = Bitmap.CompressFormat.PNG;
                } else {
                    outputFormat = Bitmap.CompressFormat.JPEG;
                }
                File outFile = new File(path);
                FileOutputStream outputStream = new FileOutputStream(outFile);
                try {
                    // Quality 100 is the highest setting, and PNG, being lossless, ignores it.
                    bitmap.compress(outputFormat, 100, outputStream);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
