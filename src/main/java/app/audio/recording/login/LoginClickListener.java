package app.audio.recording.login;

import android.view.View;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.wxapi.WXEntryActivity;

/**
 * The "微信账号授权" button of WXEntryActivity: asks WeChat to authorise the user. The answer comes
 * back to WXEntryActivity.onResp with the same state, which it matches against settings.userToken.
 */
public class LoginClickListener implements View.OnClickListener {
    public final WXEntryActivity activity;

    public LoginClickListener(WXEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = MainApp.settings.userToken;
        WXEntryActivity.api.sendReq(req);
    }
}
