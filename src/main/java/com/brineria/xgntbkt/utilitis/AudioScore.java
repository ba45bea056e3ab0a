/*
 * Sends a recorded audio file to a scoring service and reports the outcome through
 * OnAudioListener. The constructor builds the request, saves its nonce and starts it at once on
 * BaseFragment.FULL_TASK_EXECUTOR. HttpAsyncTask later calls back into onCancel or onFinish.
 * onFinish parses the reply as a JSON array and maps each failure to a negative code and a
 * message, or passes score, rate and text with code 0.
 */
package com.brineria.xgntbkt.utilitis;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioScore implements HttpAsyncTask.OnListenerEvent {
    private final String m_httprandStr;
    private final AudioScore.OnAudioListener m_Listener;

    public interface OnAudioListener {
        /**
         * OKfail is 0 on success, 101 on cancel, or -1 to -5 for the failures found in onFinish.
         */
        void onFinish(int OKfail, String fileScore, int fileRate, String fileTrans);
    }

    public AudioScore(String audiopath, String unittype, String filetrans, int unitid, String format, OnAudioListener listener){
        m_Listener = listener;

        //http参数
        HashMap<String,String> para = new HashMap<>();
        para.put("unitid", String.valueOf(unitid));
        para.put("format", format);

        //创建语音异步请求
        HttpAsyncTask task = new HttpAsyncTask("https://api.example/v3/Ufiles/audioscore", 21, para,
                this);
        // The nonce is kept to compare with the one the server echoes, so a reply to another
        // request is ignored.
        m_httprandStr = task.getNonce();
        task.setFilePara("AudioScore", unittype, audiopath, filetrans);
        //启动异步请求
        task.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
    }

    @Override
    public void onBegin(String tag) {

    }

    @Override
    public void onCancel(String tag) {
        if(m_Listener!=null)
            m_Listener.onFinish(101, "", 0, "101：网络连接中断。");
    }

    @Override
    public void onUpdate(String tag, int currentLen, int totalLen) {

    }

    @Override
    public void onFinish(HttpAsyncTask task, HttpRequest.HttpRetData httpRetData) {
        // Empty content gives -1, unparsable JSON gives -2, and a non-zero result field gives -3.
        if(TextUtils.isEmpty(httpRetData.content)){
            if(m_Listener!=null)
                m_Listener.onFinish(-1, "", 0, "-1：打分出现错误。");
            return;
        }
        JSONArray ret;
        try {
            ret = new JSONArray(httpRetData.content);
        } catch (JSONException e) {
            if(m_Listener!=null)
                m_Listener.onFinish(-2, "", 0,  "-2：打分出现错误。");
            return;
        }

        int iresult = ret.optInt(0, -1);
        String smsg = ret.optString(1, "");
        if (iresult == 0) {
            //--------------------------------------
            //收到的数据
            // [0idx]    result, =0 表示服务器成功回应
            // [1idx]    描述文字
            // [2idx]    apitype
            // [3idx]    nonce
            // [4idx]    打分内容
            //--------------------------------------

            int apitype = ret.optInt(2, 0);
            String bksserver = ret.optString(3, "");

            // The server's message fills err_msg only when no error text is set yet.
            if(httpRetData.err_msg.equals("")) httpRetData.err_msg = smsg;

            // Only type 21 is handled, which is the type this class passes to HttpAsyncTask. Any
            // other type, or a nonce mismatch, ends without calling the listener.
            switch (apitype) {
                case 21:
                    if(!bksserver.equals(m_httprandStr))
                        break;

                    JSONArray fileRet = ret.optJSONArray(4);
                    if(fileRet == null) {
                        if (m_Listener != null)
                            m_Listener.onFinish(-4, "", 0, "-4：打分出现错误。");
                        break;
                    }
                    String fileScore = fileRet.optString(0, "-1.0");
                    String fileTrans = fileRet.optString(1, "加油哦～");
                    int fileRate = fileRet.optInt(2, 0);
                    // "-1.0" is both the default for a missing field and the failure marker. An
                    // absent score therefore gives -5, while any other score string is passed on
                    // with code 0.
                    if(!fileScore.equals("-1.0")) {
                        if(m_Listener !=null)
                            m_Listener.onFinish(0, fileScore, fileRate, fileTrans);
                    }else{
                        //打分失败反馈
                        if (m_Listener != null)
                            m_Listener.onFinish(-5, "", 0, "-5：打分失败，请重试。");
                    }
            }
        }else{
            //失败反馈
            if(m_Listener !=null)
                m_Listener.onFinish(-3, "", 0, "-3：打分出现错误。");
        }
    }
}
