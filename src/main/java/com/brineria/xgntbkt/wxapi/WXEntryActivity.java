/*
 * Runs the WeChat login screen and routes the SDK's replies. onCreate builds the authorize UI and
 * passes the launching intent to the SDK, which calls back onReq or onResp; onNewIntent does the
 * same for later intents. An auth reply whose state equals the stored userToken either returns
 * RESULT_OK at once or starts a background HTTP request. That request's reply reaches onResponse,
 * which parses a JSON array and updates MainApp.settings or the registered MainActivity. State is
 * shared through the static api field and MainApp's settings and activity registry, and the
 * refresh receiver exists only between onResume and onPause.
 */
package com.brineria.xgntbkt.wxapi;

import app.audio.recording.HttpRequestTask;
import ui.login.PayBookSelectDialog;
import app.audio.recording.login.LoginClickListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.SplashActivity;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives WeChat SDK callbacks for share and login authorization. An auth reply starts one of two
 * server lookups, and their results come back to onResponse.
 */
public class WXEntryActivity extends Activity implements
        IWXAPIEventHandler, HttpRequestTask.RequestCallback {
    /**
     * Static, so onNewIntent and the refresh receiver use the SDK instance made by the latest
     * onCreate; each new creation replaces it.
     */
    public static IWXAPI api;
    /**
     * Set in onResume and cleared in onPause, so each registration has exactly one matching
     * unregister.
     */
    public BroadcastReceiver receiver;
    public Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        setContentView(R.layout.activity_wxentry);
        ConstraintLayout container = findViewById(R.id.container);
        // A token containing Share hides the whole login UI, leaving only the SDK reply handling
        // below; any other token shows it.
        if (MainApp.settings.userToken.contains("Share")) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }

        loginButton = container.findViewById(R.id.btLogin);
        ImageView ivWX = container.findViewById(R.id.ivWX);
        setTitle("登录");
        TextView tvPrivatePolicy = container.findViewById(R.id.tvPrivatePolicy);
        tvPrivatePolicy.getPaint().setAntiAlias(true);//抗锯齿
        String s = "不同意跳转到微信授权（点此返回）";
        SpannableString sp = new SpannableString(s);
        // The string has 16 characters, and the range 11 to 15 (end exclusive) covers the four
        // characters 点此返回 inside the brackets. PrivacySpan on the same range makes only that part
        // tappable.
        sp.setSpan(new StyleSpan(Typeface.ITALIC), 11, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new PrivacySpan(), 11, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPrivatePolicy.setText(sp);
        // Without LinkMovementMethod the ClickableSpan gets no taps; the transparent highlight set
        // next hides the tap flash.
        tvPrivatePolicy.setMovementMethod(LinkMovementMethod.getInstance());//开启响应点击事件
        tvPrivatePolicy.setHighlightColor(this.getResources().getColor(android.R.color.transparent));

        loginButton.setImeActionLabel("微信账号授权", EditorInfo.IME_ACTION_DONE);
        loginButton.setOnClickListener(new LoginClickListener(this));
        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable icon = getResources().getDrawable(R.drawable.ic_wechatw);
        // Shifts the icon 24 px right and keeps it square at the dp36 size: if dp36 is 108 px, the
        // box runs from x=24 to 132 and y=0 to 108. setCompoundDrawables draws nothing useful
        // without explicit bounds.
        icon.setBounds(0 + 24, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp36) + 24,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp36));
        loginButton.setCompoundDrawables(icon, null, null, null);
        loginButton.setEnabled(true);
        loginButton.setText("微信账号授权");
        ivWX.setVisibility(View.VISIBLE);
        TextView tvBottom = container.findViewById(R.id.tvBottom);
        tvBottom.setText("烤鱿鱼英语");
        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable des = getResources().getDrawable(R.drawable.ic_app_boy);
        // Raw pixels, so this icon is not scaled by screen density.
        des.setBounds(0, 0, 36, 36);
        tvBottom.setCompoundDrawables(des, null, null, null);

        // Passes the launching intent to the SDK so a WeChat reply in it reaches onResp; an
        // exception is printed and the screen stays open.
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are read and otherwise ignored.
        baseReq.getType();
    }

    @Override
    public void onResp(BaseResp resp) {
        String result;
        // Only ERR_OK replies are handled; a denied or cancelled reply falls through and leaves
        // the screen open.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            switch (resp.getType()) {
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    result = "微信分享成功。";
                    Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case ConstantsAPI.COMMAND_SENDAUTH:
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    String stateReturn = authResp.state;
                    String code = authResp.code;
                    // The echoed state must equal the current userToken exactly; a mismatch only
                    // toasts. On a match, the marker in the token picks the branch, tested in the
                    // order FindUser, FakeLogin, ReLogin, and a token with none of them does
                    // nothing.
                    if (stateReturn.equals(MainApp.settings.userToken)) {
                        if (stateReturn.contains("FindUser")) {
                            // Replies are routed in onResponse by element 2 of the response
                            // array, compared against 42 and 93.
                            HashMap<String, String> params = new HashMap<>();
                            params.put("code", code);
                            params.put("deviceid", MainApp.deviceId);
                            params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));

                            HttpRequestTask currentHttpTask = new HttpRequestTask(
                                    "https://service.example/v3/WXpay/findwxuser", 42,
                                    params, this);
                            // Runs off the main thread on an executor made for this one task; the
                            // reply arrives in onResponse.
                            currentHttpTask.executeOnExecutor(Executors.newCachedThreadPool());
                        } else if (stateReturn.contains("FakeLogin")) {
                            Intent intent = new Intent();
                            intent.setClass(WXEntryActivity.this, SplashActivity.class);
                            // Hands RESULT_OK and an intent naming SplashActivity back to the
                            // caller, with no server call.
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else if (stateReturn.contains("ReLogin")) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("code", code);
                            // Unlike the FindUser lookup, no bookid is sent; element 4 of the
                            // reply goes to PayBookSelectDialog.
                            params.put("deviceid", MainApp.deviceId);

                            HttpRequestTask currentHttpTask = new HttpRequestTask(
                                    "https://service.example/v3/WXpay/findpay", 93,
                                    params, this);
                            currentHttpTask.executeOnExecutor(Executors.newCachedThreadPool());
                        }
                    } else {
                        result = "微信验证失败。";
                        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws its range in blue and underlined; a tap finishes the activity and returns to the
     * screen that started it.
     */
    public class PrivacySpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }

        @Override
        public void onClick(View view) {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for the reused activity before the SDK reads the new reply.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //动态注册广播
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                api.registerApp("YOUR_WECHAT_APP_ID");
            }
        };
        // On WeChat's refresh broadcast the app registers its id with the SDK again.
        registerReceiver(receiver, new IntentFilter(
                ConstantsAPI.ACTION_REFRESH_WXAPP));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check and reset stop a second unregister of the same receiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }


    @Override
    public void onResponse(HttpRequestTask httpTask, HttpRequestTask.ResponseData response) {
        // An empty body or a parse failure each toast and return, leaving the screen open.
        if (TextUtils.isEmpty(response.body)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray resultData;
        try {
            resultData = new JSONArray(response.body);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // Element 0 is the status; a missing or non-integer value becomes -1 and fails like any
        // non-zero status.
        int status = resultData.optInt(0, -1);
        if (status != 0) {
            Toast.makeText(this, "未找到您的付费信息，请确认您选择的课本是否正确。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A missing selector becomes 0 and falls to the server-error branch.
        int selector = resultData.optInt(2, 0);
        if (selector == 42) {
            JSONArray userdata = resultData.optJSONArray(4);
            // Element 0 of the array at element 4 is the user id: -1 means too many recovery
            // attempts, a positive value a found user, and 0 no user.
            int wxUserId = userdata.optInt(0, 0);
            if (wxUserId == -1) {
                Toast.makeText(getApplicationContext(),
                        "您找回用户的次数已经太多，请与客服联系。", Toast.LENGTH_LONG).show();
            } else if (wxUserId > 0) {
                String payedList = userdata.optString(1, "0");
                if (!TextUtils.isEmpty(payedList)) {
                    // Entries are separated by semicolons, and the id is the text before a colon
                    // found after position 0, or else the whole entry. For example "12:a;15" adds
                    // 12 and 15 to listedIds, and a missing element gives "0", which adds id 0.
                    String[] toks = payedList.split(";");
                    for (String tok : toks) {
                        int colon = tok.indexOf(':');
                        String listed = colon > 0 ? tok.substring(0, colon) : tok;
                        MainApp.settings.listedIds.add(Integer.parseInt(listed));
                    }
                }
                // MainActivity is looked up in the app registry by canonical class name; if it is
                // absent, the user id is not saved and no toast shows, yet the screen still
                // finishes below.
                MainActivity mainActivity = (MainActivity) MainApp.activities.get(MainActivity.class.getCanonicalName());
                if (mainActivity != null) {
                    MainApp.settings.saveUserId(mainActivity, wxUserId);
                    Toast.makeText(mainActivity,
                            "帐号已找回，建议您退出App，再重新打开以更新系统信息（请勿注销或卸载App）。",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        "未找到对应的用户，请与客服联系。", Toast.LENGTH_LONG).show();
            }
        } else if (selector == 93) {
            // The dialog needs MainActivity as its host; without it nothing is shown, but the
            // screen still finishes.
            MainActivity mainActivity = (MainActivity) MainApp.activities.get(MainActivity.class.getCanonicalName());
            if (mainActivity != null) {
                JSONArray userdata = resultData.optJSONArray(4);
                PayBookSelectDialog payBookSelectDialog = new PayBookSelectDialog(mainActivity, userdata);
                payBookSelectDialog.show();
            }
        } else {
            // An unknown selector returns before finish, so the screen stays open.
            Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
            return;
        }
        // Reached after either known selector, so both lookups close this screen once handled.
        finish();
    }

    /**
     * Progress, failure and cancellation of a request show nothing and leave the screen open.
     */
    public void onDownloadProgress(String url, int uriValue, int downloadedBytes) {

    }

    public void onRequestFailed(String url) {

    }

    public void onRequestCancelled(String url) {

    }
}
