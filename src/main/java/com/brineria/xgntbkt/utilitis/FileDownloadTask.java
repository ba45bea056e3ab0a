/*
 * Downloads one URL to a local file on a background thread and reports progress and the outcome to
 * a listener. doInBackground takes the URL, rewritten through MainApp.mapUrl, and the destination
 * path. It streams the body in 1024-byte chunks and publishes percent progress when the length is
 * known. AsyncTask then hands progress and the final string to onProgressUpdate and onPostExecute
 * on the UI thread. The result is the destination path on success, or a string starting with
 * "ERR_" on any failure.
 */
package com.brineria.xgntbkt.utilitis;

import android.os.AsyncTask;

import com.brineria.xgntbkt.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<String, Integer, String> {
    private final OnPostExecuteListener m_Listener;

    public interface OnPostExecuteListener {
        void onPostResult(String file);
        void onPostProgress(Integer... progress);
    }

    public FileDownloadTask(OnPostExecuteListener listener) {
        this.m_Listener = listener;
    }

    @Override
    public String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        String fileName = "";
        int fileLength = 0;
        try {
            // sUrl needs at least two entries: the source URL at index 0 and the destination path
            // at index 1.
            URL url = new URL(MainApp.mapUrl(sUrl[0]));
            fileName = sUrl[1]; //文件路径 后面不带"/"

            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Any status other than 200 ends the task before the output file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "ERR_Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            fileLength = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(fileName);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                if (isCancelled()) {
                    input.close();
                    // The partly written file is left in place; the finally block still closes the
                    // output stream.
                    return "ERR_CANCELLED";
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            return "ERR_" + e.toString();
        } finally {
            try {
                if (output != null)
                {
                    output.flush();
                    output.close();
                }
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }

        // This is reached only when the read loop finished normally, since every earlier return
        // leaves from inside try. A reported length of 0 counts as an empty download: the file is
        // deleted and the result is ERR_FILE_SIZE, or ERR_FAIL_DELFILE if deletion fails. An
        // unknown length (-1) still returns the path.
        if (fileLength == 0){
            File file = new File(fileName);
            if (file.isFile() && file.exists() && !file.delete())
                fileName = "ERR_FAIL_DELFILE";
            else
                fileName = "ERR_FILE_SIZE";
        }
        return fileName;
    }

    @Override
    public void onPostExecute(String result) {
        // use the result to notify the UI thread.
        if (m_Listener != null) {
            m_Listener.onPostResult(result);
        }
    }
    @Override
    public void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (m_Listener != null) {
            m_Listener.onPostProgress(progress);
        }
    }
}
