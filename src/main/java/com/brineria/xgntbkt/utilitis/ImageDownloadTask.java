/*
 * Downloads an image from a URL, decodes it into a Bitmap, and optionally saves it to a local file
 * before delivering the bitmap to a listener on the UI thread. doInBackground takes the URL,
 * rewritten through MainApp.mapUrl, and the destination path. The constructor's asyncfile flag
 * chooses whether the file is written before the task returns or on a separate thread afterwards.
 */
package com.brineria.xgntbkt.utilitis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.brineria.xgntbkt.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private final OnPostExecuteListener m_Listener;
    /**
     * When true, the bitmap can reach the listener before its file has been written.
     */
    private final boolean m_asyncfile;

    public interface OnPostExecuteListener {
        void onPostResult(Bitmap bitmap);
    }

    public ImageDownloadTask(OnPostExecuteListener listener, boolean asyncfile)
    {
        m_Listener = listener;
        m_asyncfile = asyncfile;
    }
    @Override
    public Bitmap doInBackground(String... parameters) {
        // parameters needs two entries: the URL at index 0 and the destination path at index 1.
        String url = parameters[0];
        String path = parameters[1];
        Bitmap bitmap=null;

        try {
            final InputStream in = new URL(MainApp.mapUrl(url)).openStream();
            // decodeStream yields null for undecodable data. No file is written then,
            // and the task returns null.
            bitmap = BitmapFactory.decodeStream(in);
            final Bitmap bmp = bitmap;

            if (!m_asyncfile) {
                if (bmp != null && bmp.getByteCount() > 0) {
                    Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
                    // The suffix test is case-sensitive: "a.png" is saved as PNG, while "a.PNG" or
                    // any other name is saved as JPEG, in both cases at quality 100.
                    if (path.endsWith(".png"))
                        fmt = Bitmap.CompressFormat.PNG;

                    File file = new File(path);
                    FileOutputStream fout = new FileOutputStream(file);
                    bmp.compress(fmt, 100, fout);
                    fout.flush();
                    fout.close();
                }
                in.close();
            }
            else {
                // 启动线程异步写入文件
                new Thread() {
                    @Override
                    public void run(){
                        try {
                            if (bmp != null && bmp.getByteCount() > 0) {
                                Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
                                if (path.endsWith(".png"))
                                    fmt = Bitmap.CompressFormat.PNG;

                                File file = new File(path);
                                FileOutputStream fout = new FileOutputStream(file);
                                bmp.compress(fmt, 100, fout);
                                fout.flush();
                                fout.close();
                            }
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            // A failure after decoding, such as a failed file write, still returns the decoded
            // bitmap; a failure before decoding returns null.
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * m_Listener is called without a null check, so the listener must be non-null.
     */
    @Override
    public void onPostExecute(Bitmap bitmap) {
        // use the result to notify the UI thread.
        m_Listener.onPostResult(bitmap);
    }
}
