// Stand-in for the WeChat OpenSDK: IWXAPI that answers each request the way the WeChat app would,
// by starting <package>.wxapi.WXEntryActivity / WXPayEntryActivity with the answer in the extras.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.security.SecureRandom;

/**
 * Answers each request in WeChat's place instead of opening WeChat as the real SDK does: sendReq
 * at once starts this app's own wxapi entry activity with a made-up reply, which is ERR_OK with a
 * random code for sign-in, ERR_OK for a message, and for pay ERR_USER_CANCEL unless
 * WXPayStandIn.paidForTests is set.
 */
final class WXApiStandIn implements IWXAPI {
    /** A WeChat version number above every support level the callers check. */
    static final int SUPPORT_API = 0x28000000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;

    WXApiStandIn(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        // Always true here, while the real SDK checks whether WeChat is installed.
        return true;
    }

    @Override
    public int getWXAppSupportAPI() {
        // A fixed level, where the real SDK reports the installed WeChat's level.
        return SUPPORT_API;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req == null || context == null) {
            return false;
        }
        BaseResp resp;
        String entry;
        if (req instanceof SendAuth.Req) {
            SendAuth.Resp authResp = new SendAuth.Resp();
            authResp.errCode = BaseResp.ErrCode.ERR_OK;
            authResp.code = "wxcode-" + randomHex(16);
            authResp.state = ((SendAuth.Req) req).state;
            resp = authResp;
            entry = "WXEntryActivity";
        } else if (req instanceof SendMessageToWX.Req) {
            resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            entry = "WXEntryActivity";
        } else if (req instanceof PayReq) {
            PayResp payResp = new PayResp();
            payResp.errCode = WXPayStandIn.paidForTests ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            payResp.prepayId = ((PayReq) req).prepayId;
            resp = payResp;
            entry = "WXPayEntryActivity";
        } else {
            return false;
        }
        resp.transaction = req.transaction;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String pkg = context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(pkg, pkg + ".wxapi." + entry);
        intent.putExtras(extras);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null) {
            return false;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(BaseReq.KEY_COMMAND_TYPE)) {
            return false;
        }
        int type = extras.getInt(BaseReq.KEY_COMMAND_TYPE);
        if (extras.containsKey(BaseResp.KEY_ERRCODE)) {
            BaseResp resp;
            switch (type) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    resp = new SendAuth.Resp();
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    resp = new SendMessageToWX.Resp();
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    resp = new PayResp();
                    break;
                default:
                    return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
        } else {
            BaseReq req;
            switch (type) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    req = new SendAuth.Req();
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    req = new SendMessageToWX.Req();
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    req = new PayReq();
                    break;
                default:
                    return false;
            }
            req.fromBundle(extras);
            handler.onReq(req);
        }
        return true;
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
