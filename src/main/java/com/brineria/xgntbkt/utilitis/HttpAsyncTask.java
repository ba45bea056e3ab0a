/*
 * Sends one request off the main thread and reports its progress to a listener. onPreExecute calls
 * onBegin, doInBackground builds and sends the request, and the reply goes to onFinish, or
 * onCancel when the task is cancelled. Call setFilePara before execute; when it is set, a
 * multipart upload replaces the JSON body and the same values travel in the query string. Both
 * URLs pass through MainApp.mapUrl.
 */
package com.brineria.xgntbkt.utilitis;

import android.os.AsyncTask;

import com.brineria.xgntbkt.MainApp;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;

/**
 * The older pages' request: posts the params, the request id and a nonce as gzip JSON through
 * HttpRequest and hands the reply to the listener on the main thread.
 */
public class HttpAsyncTask extends AsyncTask<String, Integer, HttpRequest.HttpRetData> {
    private final String m_url;
    private final int m_id;
    private final Map<String, String> m_params;
    private final OnListenerEvent m_listener;
    /**
     * A random int in hex, fixed for each task; it is sent as "tag" in both request forms and is
     * readable through getNonce.
     */
    private final String m_nonce = Integer.toHexString(new Random().nextInt());
    /**
     * Null unless setFilePara ran; when set, doInBackground takes the multipart path.
     */
    private FilePara m_file;

    /** A file sent along as a multipart part: its part name, type, path and accompanying text. */
    public static class FilePara {
        public String f_name = "";
        public String f_type = "";
        public String f_fullname = "";
        public String f_text = "";

        /**
         * Keeps only the last part of the path: f_fullname "/sdcard/a/rec.mp3" gives filename
         * "rec.mp3".
         */
        public String getfileString() {
            return "name=\"" + f_name + "\"; filename=\"" + new java.io.File(f_fullname).getName() + "\"";
        }
    }

    public interface OnListenerEvent {
        void onBegin(String url);

        void onUpdate(String url, int taskCount, int totalCount);

        void onCancel(String result);

        void onFinish(HttpAsyncTask task, HttpRequest.HttpRetData result);
    }

    public HttpAsyncTask(String url, int id, Map<String, String> params, OnListenerEvent listener) {
        m_url = url;
        m_id = id;
        m_params = params;
        m_listener = listener;
    }

    public void setFilePara(String name, String type, String path, String text) {
        m_file = new FilePara();
        m_file.f_name = name;
        m_file.f_type = type;
        m_file.f_fullname = path;
        // A null text becomes "", so the part's text is never null.
        m_file.f_text = text == null ? "" : text;
    }

    public String getNonce() {
        return m_nonce;
    }

    /**
     * String.valueOf turns null into the text "null" before encoding; if UTF-8 is refused, the
     * text is sent unencoded.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(s);
        }
    }

    @Override
    public void onPreExecute() {
        m_listener.onBegin(m_url);
    }

    @Override
    public HttpRequest.HttpRetData doInBackground(String... strings) {
        JSONObject body = new JSONObject();
        try {
            if (m_params != null) {
                // Params are copied first, so the reqid and tag put after them replace any param
                // with those keys.
                for (Map.Entry<String, String> e : m_params.entrySet()) body.put(e.getKey(), e.getValue());
            }
            body.put("reqid", m_id);
            body.put("tag", m_nonce);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (m_file != null) {
            // Example: id 7, nonce "1a2b" and type "audio/mp3" start
            // "?reqid=7&tag=1a2b&type=audio%2Fmp3", then "&key=value" for each param. Values are
            // encoded but keys are not, and the JSON body is not sent.
            StringBuilder query = new StringBuilder("?reqid=" + m_id + "&tag=" + m_nonce + "&type=" + enc(m_file.f_type));
            if (m_params != null) {
                for (Map.Entry<String, String> e : m_params.entrySet()) query.append('&').append(e.getKey()).append('=').append(enc(e.getValue()));
            }
            return HttpRequest.HttpPostFileUrl(new HttpRequest.HttpReqData(MainApp.mapUrl(m_url) + query, m_file));
        }
        // Without a file, the JSON built above is posted as a string.
        return HttpRequest.HttpPostJson(new HttpRequest.HttpReqData(MainApp.mapUrl(m_url), body.toString()));
    }

    @Override
    public void onPostExecute(HttpRequest.HttpRetData result) {
        // Passes the task itself, so the listener can read getNonce next to the reply.
        m_listener.onFinish(this, result);
    }

    @Override
    public void onCancelled() {
        // A cancelled task never reaches onFinish; the listener gets onCancel with an empty
        // string.
        m_listener.onCancel("");
    }
}
