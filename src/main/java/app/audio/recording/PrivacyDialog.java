/*
 * Builds the consent dialog from the dialog_tips layout: a welcome line, the caller's message, two
 * tappable links and agree/reject buttons. The constructor builds the dialog but does not show it;
 * callers show it through the public dialog field. The buttons only set result and dismiss the
 * dialog, and the dismiss listener makes the final choice: onAgreed when result is 1, otherwise
 * exiting the app. Each link fetches a document descriptor from the server with HttpRequestTask
 * and opens a LicenseDialog or PolicyDialog with the URL it returns.
 */
package app.audio.recording;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import app.common.text.AudioConverter;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PrivacyDialog {
    public final Context context;
    public final View dialogView;
    /**
     * Becomes 1 only when the agree button is pressed; the dismiss listener reads it to tell
     * agreement from every other dismissal.
     */
    public int result;

    /**
     * Set to null after a button dismisses it, so later taps never dismiss the same dialog twice.
     */
    public Dialog dialog;
    public final DialogCallback callback;

    @SuppressLint("InflateParams")
    public PrivacyDialog(final Context context, String msginfo, DialogCallback callback) {
        this.context = context;
        this.callback = callback;
        result = 0;

        dialog = new Dialog(context, R.style.DialogTools);

        LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.dialog_tips, null);


        CheckBox cbAgree = dialogView.findViewById(R.id.cbAgree);
        // The checkbox from the shared layout is hidden, so agreement is given only through the
        // agree button.
        cbAgree.setVisibility(View.GONE);
        TextView tvWelcome = dialogView.findViewById(R.id.tvWelcome);
        StringBuilder sbWelcome = AudioConverter.newBuilder("欢迎使用")
                .append(context.getString(R.string.app_name))
                .append("。");
        tvWelcome.setText(sbWelcome.toString());

        TextView tvPolicy = dialogView.findViewById(R.id.tvPolicy);
        tvPolicy.getPaint().setAntiAlias(true);//抗锯齿
        SpannableString spString = new SpannableString("您可以阅读完整版用户协议和隐私政策");
        // Offsets are character positions in the 17-character string: 8 to 12 covers 用户协议, the
        // user agreement, and 13 to 17 covers 隐私政策, the privacy policy. They must change together
        // with the text.
        spString.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spString.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Link type 1 fetches the license document and type 2 fetches the privacy policy; the
        // ranges match the bold spans above.
        spString.setSpan(new LinkSpan(1), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spString.setSpan(new LinkSpan(2), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPolicy.setText(spString);
        // Without LinkMovementMethod the ClickableSpans are drawn but never receive taps.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
        // A transparent highlight keeps the tapped link from showing a colored background.
        tvPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        Button btAgree = dialogView.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // result must be set before dismiss, because dismiss runs the dismiss listener,
                // which reads it.
                result = 1;


                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
        Button btReject = dialogView.findViewById(R.id.btReject);
        btReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                // Dismissing here already reaches exitApp through the dismiss listener while
                // result is still 0, and exitApp is called again here.
                MainApp.exitApp();
            }
        });

        TextView tvInfo = dialogView.findViewById(R.id.tvInfo);
        tvInfo.setText(msginfo);


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // With a null callback a dismissal does nothing, even after a rejection.
                if(null == callback){ return; }

                if (1 == result) {
                    callback.onAgreed();
                } else {
                    // Any dismissal while result is still 0 exits the app, not only the reject
                    // button.
                    MainApp.exitApp();
                }
            }
        });
    }

    /**
     * Clickable text range whose linkType picks which server document to fetch and which dialog
     * shows it.
     */
    public class LinkSpan extends ClickableSpan {
        public final int linkType;

        public LinkSpan(int linkType) {
            this.linkType = linkType;
        }

        @Override
        public void onClick(View v) {
            if (1 == linkType) {
                final HashMap<String, String> postdata = new HashMap<>();
                // The server receives only the file name taken from string resources; 105 is the
                // request code passed with it.
                postdata.put("filename", context.getString(R.string.license_file));

                // The request runs on TaskExecutors.taskExecutor. The started, state-changed and
                // failed callbacks are empty, so only onResponse affects the UI.
                new HttpRequestTask("https://server.example/v3/Ufiles/gethtml", 105, postdata,
                        new HttpRequestTask.RequestCallback() {
                            public void onRequestStarted(String method) {
                            }

                            public void onStateChanged(String method, int code, int fromState) {
                            }

                            public void onRequestFailed(String method) {
                            }

                            @Override
                            public void onResponse(HttpRequestTask requestTask, HttpRequestTask.ResponseData responsedata) {
                                if (TextUtils.isEmpty(responsedata.body)) {
                                    Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                JSONArray jsonarray;
                                try {
                                    jsonarray = new JSONArray(responsedata.body);
                                } catch (JSONException e) {
                                    Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                    return;
                                }
                                // The body is read as a JSON array: index 0 status, 1 message, 2
                                // response code and 4 a data list; index 3 is not read. A missing
                                // status defaults to -1 and is handled as an error.
                                int statuscode = jsonarray.optInt(0, -1);
                                String showmessage = jsonarray.optString(1, "");
                                if (0 != statuscode) {
                                    Toast.makeText(context, showmessage, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // A missing response code defaults to 0, which reaches the default
                                // case and opens nothing.
                                int responsecode = jsonarray.optInt(2, 0);
                                // Fills an empty message field on the response object with the
                                // server's text; nothing else in this method reads it.
                                if (responsedata.message.equals("")) {
                                    responsedata.message = showmessage;
                                }
                                JSONArray datalist = jsonarray.optJSONArray(4);

                                switch (responsecode) {
                                    case 105: { //下载软件授权协议
                                        if (null == datalist) {
                                            break;
                                        }

                                        // The first entry of the data list is used as the document
                                        // URL, or an empty string when it is absent.
                                        String fileurl = datalist.optString(0, "");
                                        LicenseDialog dialog = new LicenseDialog(context, fileurl);
                                        dialog.show();

                                    }
                                    break;

                                    default:
                                        break;
                                }

                            }
                        }).executeOnExecutor(TaskExecutors.taskExecutor);

            } else if (2 == linkType) {
                final HashMap<String, String> postdata = new HashMap<>();
                // Same request and response handling as the license link, with the policy file
                // name, code 104 and a PolicyDialog.
                postdata.put("filename", context.getString(R.string.policy_file));

                new HttpRequestTask("https://server.example/v3/Ufiles/gethtml", 104, postdata,
                        new HttpRequestTask.RequestCallback() {
                            public void onRequestStarted(String method) {
                            }

                            public void onStateChanged(String method, int code, int fromState) {
                            }

                            public void onRequestFailed(String method) {
                            }

                            @Override
                            public void onResponse(HttpRequestTask requestTask, HttpRequestTask.ResponseData responsedata) {
                                if (TextUtils.isEmpty(responsedata.body)) {
                                    Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                JSONArray jsonarray;
                                try {
                                    jsonarray = new JSONArray(responsedata.body);
                                } catch (JSONException e) {
                                    Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                    return;
                                }
                                int statuscode = jsonarray.optInt(0, -1);
                                String showmessage = jsonarray.optString(1, "");
                                if (0 != statuscode) {
                                    Toast.makeText(context, showmessage, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                int responsecode = jsonarray.optInt(2, 0);
                                if (responsedata.message.equals("")) {
                                    responsedata.message = showmessage;
                                }
                                JSONArray datalist = jsonarray.optJSONArray(4);

                                switch (responsecode) {
                                    // Only response code 104 opens the policy dialog; a 105 answer
                                    // to this request would be ignored.
                                    case 104: { //获取隐私 政策文档
                                        if (null == datalist) {
                                            break;
                                        }

                                        String fileurl = datalist.optString(0, "");
                                        PolicyDialog dialog = new PolicyDialog(context, fileurl);
                                        dialog.show();

                                    }
                                    break;

                                    default:
                                        break;
                                }

                            }
                        }).executeOnExecutor(TaskExecutors.taskExecutor);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Link text uses the colorLink resource and is underlined, replacing the colors set by
            // the superclass.
            ds.setColor(context.getResources().getColor(R.color.colorLink));
            ds.setUnderlineText(true);
        }
    }

    public interface DialogCallback {
        void onAgreed();
    }
}
