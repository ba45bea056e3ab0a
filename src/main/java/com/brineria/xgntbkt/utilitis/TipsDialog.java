/*
 * Shows a welcome dialog that can't be cancelled. It holds a terms text, agree and reject buttons,
 * and a sentence in which the user-agreement and privacy-policy words are links. The constructor
 * builds the view and registers a dismiss listener that reports m_result to the caller; Show then
 * attaches the view and displays the dialog. Agree sets the result to 1 before dismissing. Reject
 * dismisses with the result still 0 and then calls MainApp.exitApp. Tapping a link fetches an HTML
 * document from the server by file name and opens it in LicenseDialog or PolicyDialog.
 */
package com.brineria.xgntbkt.utilitis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class TipsDialog {
    private Dialog m_Dialog;
    private final View m_View;
    /**
     * Stays 0 until agree is tapped, then becomes 1; the dismiss listener reads it.
     */
    private int m_result;

    //监听事件,dialog关闭了，有了返回结果。s_result: 0-未确定，1-接受本使用条件。
    public interface OnTipsdlgListener {
        void onResult(final int s_result);
    }

    private final OnTipsdlgListener m_listener;
    private final Context m_context;

    @SuppressLint("InflateParams")
    public TipsDialog(Context context, String txt, OnTipsdlgListener listener) {
        m_context = context;
        m_listener = listener;
        m_result = 0;

        m_Dialog = new Dialog(m_context, R.style.DialogTools);

        m_View = LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);

        CheckBox cbAgree = m_View.findViewById(R.id.cbAgree);
        // The layout's checkbox is hidden, so agreement is given only through the button.
        cbAgree.setVisibility(View.GONE);

        TextView tvWelcome = m_View.findViewById(R.id.tvWelcome);
        tvWelcome.setText(new StringBuilder("欢迎使用").append(context.getString(R.string.app_name)).append("。").toString());

        TextView tvPolicy = m_View.findViewById(R.id.tvPolicy);
        tvPolicy.getPaint().setAntiAlias(true);//抗锯齿
        // In this 17-character text, span 8 to 12 covers 用户协议 and span 13 to 17 covers 隐私政策. End
        // indexes are exclusive, so character 12 (和) stays plain.
        SpannableString ss = new SpannableString("您可以阅读完整版用户协议和隐私政策");
        //用户必读要做到加粗，现实以下几个字样。 开始，结束，跨度类型。Spannable.SPAN_EXCLUSIVE_EXCLUSIVE代表不包含首尾
        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 8 , 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //这些字体要可以点击。用户协议和隐私政策。下标从0开始
        ss.setSpan(new TextPartClickable(1), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TextPartClickable(2), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPolicy.setText(ss);
        // LinkMovementMethod is needed for taps to reach the ClickableSpan onClick methods.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());// 设置点击响应
        // A transparent highlight stops the TextView from painting a colored block over a tapped
        // link.
        tvPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));//设置高亮色为透明

        /* 这个按钮，同意本隐私政策条款，则本授权窗口会关闭。 */
        Button btAgree = m_View.findViewById(R.id.btAgree);//获取定义的隐私政策同意按钮
        btAgree.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Set before dismiss so the dismiss listener reports 1.
                m_result = 1;
                if (m_Dialog != null && m_Dialog.isShowing()){
                    m_Dialog.dismiss();
                    // Clearing the field makes later Show calls and repeated button taps do
                    // nothing.
                    m_Dialog = null;
                }
            }
        });

        /* 这个按钮，不同意条款，则直接将整个App退出并销毁了，无须任何后续动作。 */
        Button btReject = m_View.findViewById(R.id.btReject);
        btReject.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Reject leaves m_result at 0, so the listener reports 0.
                if (m_Dialog != null && m_Dialog.isShowing()){
                    m_Dialog.dismiss();
                    m_Dialog = null;
                }
                MainApp.exitApp();  //退出应用并销毁
            }
        });

        TextView tvInfo = m_View.findViewById(R.id.tvInfo);
        tvInfo.setText(txt);

        // Each dismissal reports m_result. Show makes the dialog non-cancelable, and the two
        // buttons are the only dismiss calls in this class.
        m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (m_listener != null) {
                    m_listener.onResult(m_result);
                }
            }
        });
    }

    public void Show() {
        if (m_Dialog != null && m_Dialog.getWindow() != null) {
            m_Dialog.getWindow().setContentView(m_View);
            // The width is 90% of MainApp's screen width, truncated to int, and the height wraps
            // the content.
            m_Dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

            m_Dialog.setCancelable(false); //控制只能用本页面的按钮来关闭这个Dialog；
            // Dims whatever lies behind the dialog to 70%.
            m_Dialog.getWindow().setDimAmount(0.7f);
            m_Dialog.show();
        }
    }

    /**
     * Clickable link span; f_type picks which document is fetched.
     */
    public class TextPartClickable extends ClickableSpan {
        private final int f_type; //1-License；2-Policy

        public TextPartClickable(int p_type){
            f_type = p_type;
        }
        @Override
        public void onClick(@Nullable View widget) {
            String f_stringUrl;
            // Both branches post the same request. They differ only in the file-name string
            // resource and the request code: 105 for the license and 104 for the policy.
            if (f_type == 1) {
                final HashMap<String,String> f_sendMap = new HashMap<>();
                f_sendMap.put("filename", m_context.getString(R.string.license_file));
                f_stringUrl = "https://app.example/v3/Ufiles/gethtml";
                new HttpAsyncTask(f_stringUrl, 105, f_sendMap, new HttpAsyncTask.OnListenerEvent() {
                    // Opens the license only when the source code echoed by the server is 105 and
                    // a payload array is present. Its first element is the HTML, defaulting to an
                    // empty string.
                    private void doAPIResult(final int f_source, final JSONArray f_result) {
                        if (f_source == 105) {
                            if (f_result != null) {
                                String f_html = f_result.optString(0, "");
                                LicenseDialog licenseDialog = new LicenseDialog(m_context, f_html);
                                licenseDialog.Show();
                            }
                        }
                    }
                    @Override
                    public void onBegin(final String message) { }
                    @Override
                    public void onUpdate(final String v, final int total, final int pos) { }
                    @Override
                    public void onCancel(final String message) { }
                    @Override
                    public void onFinish(HttpAsyncTask task, HttpRequest.HttpRetData data) {
                        // A null or empty body shows a toast and stops.
                        if (TextUtils.isEmpty(data.content)) {
                            Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                        } else {
                            JSONArray szJson;
                            try {
                                szJson = new JSONArray(data.content);
                            } catch (JSONException e) {
                                Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return;
                            }//解析.
                            // The reply is a JSON array. Index 0 is a status code, with a missing
                            // value read as -1 and any value other than 0 an error shown with
                            // index 1's message. Index 2 is the source code and index 4 the
                            // payload array, so 0, ok, 105, x, [html] opens the license.
                            int ret_code = szJson.optInt(0, -1);
                            String ret_msg = szJson.optString(1, "");
                            if (ret_code !=0) {
                                Toast.makeText(m_context, ret_msg, Toast.LENGTH_LONG).show();
                                return;
                            }
                            int ret_source = szJson.optInt(2, 0);
                            // Copies the server message into data.err_msg only when no error text
                            // is set.
                            if (data.err_msg.equals("")) data.err_msg = ret_msg;
                            doAPIResult(ret_source, szJson.optJSONArray(4));
                        }
                    }
                }).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);

            } else if (f_type == 2) {
                final HashMap<String,String> f_sendMap = new HashMap<>();
                f_sendMap.put("filename", m_context.getString(R.string.policy_file));
                f_stringUrl = "https://app.example/v3/Ufiles/gethtml";
                new HttpAsyncTask(f_stringUrl, 104, f_sendMap, new HttpAsyncTask.OnListenerEvent() {
                    private void doAPIResult(final int f_source, final JSONArray f_result) {
                        // Opens the policy only when the echoed source code is 104 and a payload
                        // array is present.
                        if (f_source == 104) {
                            if (f_result != null) {
                                String f_html = f_result.optString(0, "");

                                // The fetched HTML goes to PolicyDialog, which renders it and
                                // sizes itself from MainApp's screen values.
                                PolicyDialog policyDialog = new PolicyDialog(m_context, f_html);
                                policyDialog.Show();
                            }
                        }
                    }
                    @Override
                    public void onBegin(final String message) { }
                    @Override
                    public void onUpdate(final String v, final int total, final int pos) { }
                    @Override
                    public void onCancel(final String message) { }
                    @Override
                    public void onFinish(HttpAsyncTask task, HttpRequest.HttpRetData data) {
                        // Empty, unparsable or non-zero replies are handled the same way as in the
                        // license branch.
                        if (TextUtils.isEmpty(data.content)) {
                            Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                        } else {
                            JSONArray szJson;
                            try {
                                szJson = new JSONArray(data.content);
                            } catch (JSONException e) {
                                Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return;
                            }//解析.
                            int ret_code = szJson.optInt(0, -1);
                            String ret_msg = szJson.optString(1, "");
                            if (ret_code !=0) {
                                Toast.makeText(m_context, ret_msg, Toast.LENGTH_LONG).show();
                                return;
                            }
                            int ret_source = szJson.optInt(2, 0);
                            if (data.err_msg.equals("")) data.err_msg = ret_msg;
                            doAPIResult(ret_source, szJson.optJSONArray(4));
                        }
                    }
                }).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // super applies the default link styling first; the color and underline set below then
            // override it.
            super.updateDrawState(ds);
            //链接文字的颜色和下划线在此处设置
            ds.setColor(m_context.getResources().getColor(R.color.colorLink));
            ds.setUnderlineText(true);  //下面加横线
        }
    }
}
