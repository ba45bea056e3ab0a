/*
 * Runs one HTTP request on a background thread and reports its start, completion or cancellation
 * to an OnListenerEvent. The constructor fixes the URL, the request type (one of the four HTTP_
 * constants), extra headers and a body. doInBackground dispatches on that type to one of four
 * request methods. Each of them configures the connection through setConnHeader, reads the
 * response through StreamTool and stores an HttpRetData in m_sResult. onPostExecute then passes
 * that stored result, not the returned string, to onFinish.
 */
package com.brineria.xgntbkt.utilitis;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpCommonTask extends AsyncTask<String, Integer, String> {
    public static final int HTTP_GET_URL = 1;
    public static final int HTTP_POST_URL = 2;
    public static final int HTTP_GET_JSON = 3;
    public static final int HTTP_POST_JSON = 4;
    private final OnListenerEvent mListener;
    /**
     * Null when the constructor's uri could not be parsed.
     */
    public URL m_Url;                         // url
    /**
     * Written by doInBackground and read by onPostExecute; stays null if the type matched no case.
     */
    private HttpRetData m_sResult;                  // 执行结果
    private final int m_Type;
    private final String m_body;
    private final Map<String,String> m_headerlist;

    /**
     * 完成事件定义
     * 任务开始、任务更新、任务被取消、任务执行完毕
     */
    public interface OnListenerEvent{
        void onBegin(URL url);
        void onUpdate(URL url, int progress, int details);
        void onCancel(String result);
        void onFinish(HttpCommonTask task, HttpRetData result);
    }

    public static class StreamTool {
        private StreamTool() { }

        /**
         * Decodes the whole stream as UTF-8, first wrapping it in a GZIPInputStream when the
         * Content-Encoding value contains "gzip". If the wrapper cannot be built, the raw stream
         * is read instead. Any read failure yields an empty string rather than an exception.
         */
        private static String getUnzipString(InputStream instream, String ContentEncoding)
        {
            GZIPInputStream gzipInput = null;
            String result = "";
            if (ContentEncoding != null && !ContentEncoding.equals("")
                    && ContentEncoding.contains("gzip")) {
                try {
                    gzipInput = new GZIPInputStream(instream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (gzipInput == null) {
                    result = new String(readInputStream(instream), StandardCharsets.UTF_8);
                } else {
                    result = new String(readInputStream(gzipInput), StandardCharsets.UTF_8);
                    gzipInput.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Reads to the end of the stream in 1024-byte chunks and closes the input as well, so
         * callers need not close it.
         */
        private static byte[] readInputStream(InputStream inStream) throws IOException {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inStream.read(buffer)) != -1)
                outStream.write(buffer, 0, len);
            byte[] data = outStream.toByteArray();
            outStream.close();
            inStream.close();
            return data;
        }
    }

    /**
     * err_msg holds the exception message when the request threw, which can be null, and stays
     * empty otherwise. content holds the decoded body, including the error body of a non-success
     * response.
     */
    public static class HttpRetData {
        public String err_msg="";
        public String content="";

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    public HttpCommonTask(String uri, int urltype, Map<String,String> headerlist, String body, OnListenerEvent listener) {
        m_Type = urltype;
        m_headerlist = headerlist;
        m_body = body;

        // On a malformed uri the exception is only printed and m_Url stays null, so a later
        // request throws inside its try and reports through HttpRetData.err_msg.
        try {
            m_Url=new URL(uri);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        mListener = listener;
    }

    private HttpRetData HttpGetJson(String body)
    {
        HttpRetData res =new HttpRetData();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) m_Url.openConnection();
            setConnHeader(conn, "GET");
            conn.connect();
            // Sends m_body, not the body parameter, encoded as UTF-8.
            OutputStream outputstream = conn.getOutputStream();

            OutputStreamWriter out= new OutputStreamWriter(outputstream,StandardCharsets.UTF_8);
            out.write(m_body);
            out.flush();
            out.close();
            // Only status 200 counts as success here; any other code, including other 2xx codes,
            // is read from the error stream.
            if (conn.getResponseCode() == 200)
                res.content = StreamTool.getUnzipString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"));
            else
                res.content = StreamTool.getUnzipString(conn.getErrorStream(), conn.getHeaderField("Content-Encoding"));

        } catch (Exception e) {
            e.printStackTrace();
            res.err_msg = e.getMessage();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return res;
    }

    private HttpRetData HttpGetUrl()
    {
        HttpRetData res =new HttpRetData();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) m_Url.openConnection();
            setConnHeader(conn, "GET");
            conn.connect();
            // A plain GET with output disabled; as in HttpGetJson, only status 200 reads the
            // normal input stream.
            if (conn.getResponseCode() == 200)
                res.content = StreamTool.getUnzipString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"));
            else
                res.content = StreamTool.getUnzipString(conn.getErrorStream(), conn.getHeaderField("Content-Encoding"));

        } catch (Exception e) {
            e.printStackTrace();
            res.err_msg = e.getMessage();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return res;
    }

    private HttpRetData HttpPostJson(String headerJson)
    {
        HttpRetData res =new HttpRetData();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) m_Url.openConnection();
            setConnHeader(conn, "POST");
            conn.connect();
            OutputStream outputstream = conn.getOutputStream();

            OutputStreamWriter out = new OutputStreamWriter(outputstream, StandardCharsets.UTF_8);
            out.write(m_body);
            out.flush();
            out.close();

            // Any 2xx counts as success: 201 / 100 is 2, while 404 / 100 is 4 and goes to the
            // error stream.
            if (conn.getResponseCode() / 100 == 2)
                res.content = StreamTool.getUnzipString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"));
            else
                res.content = StreamTool.getUnzipString(conn.getErrorStream(), conn.getHeaderField("Content-Encoding"));

        } catch (Exception e) {
            e.printStackTrace();
            res.err_msg = e.getMessage();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return res;
    }

    /**
     * Sends a POST with no body; setConnHeader enables output, but nothing is written.
     */
    private HttpRetData HttpPostUrl()
    {
        HttpRetData res = new HttpRetData();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) m_Url.openConnection();
            setConnHeader(conn, "POST");
            conn.connect();

            if (conn.getResponseCode() / 100 == 2)
                res.content = StreamTool.getUnzipString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"));
            else
                res.content = StreamTool.getUnzipString(conn.getErrorStream(), conn.getHeaderField("Content-Encoding"));

        } catch (Exception e) {
            e.printStackTrace();
            res.err_msg = e.getMessage();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return res;
    }

    /**
     * Connect and read time out after 20000 ms each. Caller headers are applied after the
     * defaults, so they can replace Accept. Output is enabled for every request type except HTTP_GET_URL.
     */
    private void setConnHeader(HttpURLConnection conn, String method) throws ProtocolException {
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Accept", "*/*");
        conn.setDoOutput(m_Type != HTTP_GET_URL);
        conn.setDoInput(true);

        if ((m_headerlist!=null)) {
            for (Map.Entry<String, String> entry : m_headerlist.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public String doInBackground(String... url) {
        // The varargs are not read; everything comes from the constructor. The result goes to
        // m_sResult and the method returns null, so onPostExecute and onCancelled receive null as
        // their string.
        switch (m_Type) {
            case HTTP_GET_JSON:
                m_sResult = HttpGetJson(new Gson().toJson(m_headerlist));
                break;
            case HTTP_POST_JSON:
                m_sResult = HttpPostJson(new Gson().toJson(m_headerlist));
                break;
            case HTTP_GET_URL:
                m_sResult = HttpGetUrl();
                break;
            case HTTP_POST_URL:
                m_sResult = HttpPostUrl();
                break;

            // An unknown type performs no request and leaves m_sResult null, so onFinish receives
            // null.
            default:
                return null;
        }
        return null;
    }

    @Override
    public void onCancelled(String result) {
        // AsyncTask calls this instead of onPostExecute after a cancel. mListener is used without
        // a null check in all four callbacks, so the listener passed to the constructor must be
        // non-null.
        mListener.onCancel(result);
    }
    @Override
    public void onPostExecute(String result) {
        mListener.onFinish(this, m_sResult);
    }
    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground; m_Url may be null here when the uri was
        // malformed.
        mListener.onBegin(m_Url);
    }
    @Override
    public void onProgressUpdate(Integer... progress) {
        // Forwards only the first published value, with details fixed at 0.
        mListener.onUpdate(m_Url,progress[0],0);
    }
}
