/*
 * Builds and shows a modal login dialog. The constructor inflates the layout and wires up the
 * agreement text, the login and cancel buttons, the code-login link and the login-type radio
 * group; show2 then attaches that view to the dialog window and displays it. Both login paths
 * write MainApp.settings.userToken, start the flow for the checked radio button and dismiss the
 * dialog, but stay open when no type is checked. bRelogin switches between a first-run mode, which
 * needs the agree checkbox and exits the app on refusal, and a relogin mode that skips both.
 * PolicyLinkSpan fetches the licence or policy HTML from the server and opens it in its own
 * dialog.
 */
package ui.login;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.LicenseDialog;
import app.audio.recording.PolicyDialog;
import app.audio.recording.TaskExecutors;
import app.support.util.helper.misc.AppConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.aliapi.Alifind;
import com.brineria.xgntbkt.wxapi.WXEntryActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

// 登录对话框
public class LoginDialog {
    /**
     * Kept so the listeners and the inner PolicyLinkSpan can reach resources and show toasts. The
     * login listeners cast it to Activity and RequestCallback, so it must be both.
     */
    public Context context;
    /**
     * Hidden at start and shown only while rbWX is checked, through the radio group listener
     * below.
     */
    public TextView codeLoginView;
    /**
     * Created in the constructor but shown only by show2; the button listeners dismiss it once a
     * login type has been acted on.
     */
    public Dialog dialog;
    /**
     * Inflated without a parent, so its size comes from the setLayout call in show2 rather than
     * from a container.
     */
    public View contentView;
    public RadioGroup loginTypeGroup;

    /**
     * msg fills the info text. bRelogin true hides the agree checkbox, labels the cancel button as
     * a plain cancel and tags the token ReLogin instead of FakeLogin. The dialog is not visible
     * until show2 is called.
     */
    @SuppressLint("InflateParams")
    public LoginDialog(Context ctx, String msg, boolean bRelogin) {
        context = ctx;
        dialog = new Dialog(ctx, R.style.DialogTools);
        contentView = LayoutInflater.from(ctx).inflate(R.layout.dialog_login, null);
        loginTypeGroup = contentView.findViewById(R.id.rgLogintype);

        CheckBox cbAgree = contentView.findViewById(R.id.cbAgree);
        TextView tvWelcome = contentView.findViewById(R.id.tvWelcome);
        String name = ctx.getString(R.string.app_name);
        tvWelcome.setText("欢迎使用" + name + "。");

        // 为“用户协议”和“隐私政策”设置粗体和超链接
        TextView tvPolicy = contentView.findViewById(R.id.tvPolicy);
        tvPolicy.getPaint().setAntiAlias(true);//抗锯齿
        // Span offsets are character indices into this 17-character text: 8 to 12 covers 用户协议 and
        // 13 to 17 covers 隐私政策, so changing the text means moving all four ranges.
        SpannableString spannable = new SpannableString("您可以阅读完整版用户协议和隐私政策");
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The same ranges carry both bold and click spans; type 1 opens the licence and type 2 the
        // policy.
        spannable.setSpan(new PolicyLinkSpan(1), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new PolicyLinkSpan(2), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPolicy.setText(spannable);
        // Without LinkMovementMethod the ClickableSpans would never receive taps.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the tapped link from flashing a background color.
        tvPolicy.setHighlightColor(ctx.getResources().getColor(android.R.color.transparent));

        Button btOK = contentView.findViewById(R.id.btLogin);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token is written before the radio check, so it is set even when no type is
                // chosen and the dialog stays open.
                if (bRelogin || cbAgree.isChecked()) {
                    if (bRelogin)
                        MainApp.settings.userToken = "ReLogin" + AppConfig.randomString(8);
                    else
                        MainApp.settings.userToken = "FakeLogin" + AppConfig.randomString(8);
                    if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbWX) {
                        // The result comes back to the host activity's onActivityResult with
                        // request code 12 here or 13 below.
                        Intent intent = new Intent(ctx, WXEntryActivity.class);
                        ((Activity) ctx).startActivityForResult(intent, 12);
                    } else if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbALI) {
                        Intent intent = new Intent(ctx, Alifind.class);
                        ((Activity) ctx).startActivityForResult(intent, 13);
                    } else {
                        Toast.makeText(ctx, "请选择登录方式。", Toast.LENGTH_SHORT).show();
                        // Returning here skips the dismiss, so the user can still pick a type.
                        return;
                    }
                    // 关闭对话框
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                } else {
                    Toast.makeText(context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnExit = contentView.findViewById(R.id.btCancel);
        // The first-run label tells the user that refusing closes the app, matching the exit call
        // below.
        btnExit.setText(bRelogin ? "取消" : "拒绝并退出");
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 关闭对话框
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // Dismisses first, then ends the app only on first run; in relogin mode cancelling
                // just closes the dialog.
                if (!bRelogin)
                    MainApp.exitApp();
            }
        });

        TextView tvAlert = contentView.findViewById(R.id.tvInfo);// 提示信息
        tvAlert.setText(msg);
        codeLoginView = contentView.findViewById(R.id.tvCodeLogin);// 扫码登录
        // INVISIBLE keeps the view's layout space, so the dialog does not change size when rbWX
        // toggles it.
        codeLoginView.setVisibility(View.INVISIBLE);
        codeLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bRelogin || cbAgree.isChecked()) {
                    if (bRelogin)
                        MainApp.settings.userToken = "ReLogin" + AppConfig.randomString(8);
                    else
                        MainApp.settings.userToken = "FakeLogin" + AppConfig.randomString(8);

                    if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbWX) {
                        // 请求登录二维码
                        HashMap<String, String> params = new HashMap<>();
                        // The reply goes to context cast as RequestCallback, so the host activity
                        // must implement that interface. The params map is sent empty.
                        new HttpRequestTask("https://service.example/v3/WXpay/qrcode", 95, params, (HttpRequestTask.RequestCallback) context).executeOnExecutor(TaskExecutors.taskExecutor);
                    } else if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbALI) {
                        new WechatAuthDialog(ctx, null, null, null, null).show();
                    } else {
                        Toast.makeText(ctx, "请选择登录方式。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 关闭对话框
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                } else {
                    Toast.makeText(context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // 注册登录类型切换事件
        loginTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rbWX, including -1 when the group is cleared, hides the link
                // again.
                if (checkedId == R.id.rbWX)
                    codeLoginView.setVisibility(View.VISIBLE);
                else
                    codeLoginView.setVisibility(View.INVISIBLE);
            }
        });

        // 是否显示“同意”复选框
        cbAgree.setVisibility(bRelogin ? View.GONE : View.VISIBLE);

    }

    /**
     * Call after the constructor; it does nothing when the dialog has no window. setCancelable
     * false also blocks the back key, so the dialog closes only through its buttons.
     */
    public void show2() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);// 设置自定义布局
            // The width is 0.9 × MainApp.screenWidth truncated to int, e.g. 1000 gives 900. The
            // height follows the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(false); //点击外部不可关闭
            dialog.getWindow().setDimAmount(0.7f); //0-1，黑暗度
            dialog.show();//显示。
        }
    }

    /**
     * 免責声明中的链接
     */
    public class PolicyLinkSpan extends ClickableSpan {
        /**
         * 1 selects the licence request and 2 the policy request; any other value makes a tap do
         * nothing.
         */
        public final int type;

        public PolicyLinkSpan(int _type) {
            super();
            type = _type;
        }

        @Override
        public void onClick(View view) {
            // Both branches post a gethtml request with a filename from resources and parse the
            // reply in onResponse. They differ only in the file, the request number and the dialog
            // they open.
            if (type == 1) {
                // 下载许可协议
                HashMap<String, String> params = new HashMap<>();
                params.put("filename", context.getString(R.string.license_file));
                // The reply is a JSON array [error, message, messageID, …, data]. data's first
                // item is the document's HTML text. Index 3 is not read.
                new HttpRequestTask("https://service.example/v3/Ufiles/gethtml", 105, params, new HttpRequestTask.RequestCallback() {
                    // Only onResponse does work; the other callbacks are left empty.
                    public void onResult(String result) {
                    }

                    public void onLog(String LOGmsg, int LOGcolor, int LOGlevel) {
                    }

                    public void onProgress(String UIProgMSG) {
                    }

                    @Override
                    public void onResponse(HttpRequestTask stask, HttpRequestTask.ResponseData responseData) {
                        // An empty or null body shows a toast and stops before parsing.
                        if (TextUtils.isEmpty(responseData.body)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray jsonArray = null;
                        try {
                            jsonArray = new JSONArray(responseData.body);
                        } catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        // A missing or non-numeric error slot defaults to -1, so it counts as a
                        // failure and shows Msg.
                        int Error = jsonArray.optInt(0, -1);
                        String Msg = jsonArray.optString(1, "");

                        if (Error != 0) {
                            // 显示错误信息
                            Toast.makeText(context, Msg, Toast.LENGTH_LONG).show();
                        } else {
                            int messageID = jsonArray.optInt(2, 0);
                            // The server message is copied in only when the response carried none;
                            // nothing below reads it.
                            if (responseData.message.equals("")) {
                                responseData.message = Msg;
                            }
                            // A reply whose messageID is not 105, or whose slot 4 is not an array,
                            // ends silently with no toast.
                            JSONArray _Data = jsonArray.optJSONArray(4);
                            // 根据请求类型处理
                            if (messageID == 105) {
                                if (_Data != null) {
                                    // A missing text is passed on as an empty string.
                                    String licenseUrl = _Data.optString(0, "");
                                    LicenseDialog opener = new LicenseDialog(context, licenseUrl);
                                    opener.show();

                                }
                            }
                        }

                    }
                }).executeOnExecutor(TaskExecutors.taskExecutor);

            } else if (type == 2) {
                // 获取隐私政策
                HashMap<String, String> params = new HashMap<>();
                params.put("filename", context.getString(R.string.policy_file));
                // Same flow as the licence branch, but with request number 104, the policy
                // filename and PolicyDialog.
                new HttpRequestTask("https://service.example/v3/Ufiles/gethtml", 104, params, new HttpRequestTask.RequestCallback() {
                    public void onResult(String result) {
                    }

                    public void onLog(String LOGmsg, int LOGcolor, int LOGlevel) {
                    }

                    public void onProgress(String UIProgMSG) {
                    }

                    @Override
                    public void onResponse(HttpRequestTask stask, HttpRequestTask.ResponseData responseData) {
                        if (TextUtils.isEmpty(responseData.body)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray jsonArray = null;
                        try {
                            jsonArray = new JSONArray(responseData.body);
                        } catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int Error = jsonArray.optInt(0, -1);
                        String Msg = jsonArray.optString(1, "");

                        if (Error != 0) {
                            // 显示错误信息
                            Toast.makeText(context, Msg, Toast.LENGTH_LONG).show();
                        } else {
                            // A missing ID defaults to 0, which never matches 104, so such a reply
                            // is dropped.
                            int messageID = jsonArray.optInt(2, 0);
                            if (responseData.message.equals("")) {
                                responseData.message = Msg;
                            }
                            JSONArray _Data = jsonArray.optJSONArray(4);
                            // 根据请求类型处理
                            if (messageID == 104) {
                                if (_Data != null) {
                                    String policyUrl = _Data.optString(0, "");
                                    PolicyDialog policy = new PolicyDialog(context, policyUrl);
                                    policy.show();
                                }
                            }
                        }

                    }
                }).executeOnExecutor(TaskExecutors.taskExecutor);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The parent applies the default link style; the two lines after it then replace the
            // color with colorLink and force the underline.
            super.updateDrawState(ds);
            ds.setColor(context.getResources().getColor(R.color.colorLink));
            ds.setUnderlineText(true);
        }
    }
}
