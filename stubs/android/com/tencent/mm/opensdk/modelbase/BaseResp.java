// Stand-in for the WeChat OpenSDK: base of every answer; it travels in an Intent's extras as a Bundle.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public static final String KEY_ERRCODE = "_wxapi_baseresp_errcode";
    public static final String KEY_ERRSTR = "_wxapi_baseresp_errstr";
    public static final String KEY_TRANSACTION = "_wxapi_baseresp_transaction";

    /**
     * This stub defines only two codes. The SDK's ErrCode also has others, such as ERR_COMM and
     * ERR_AUTH_DENIED.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(BaseReq.KEY_COMMAND_TYPE, getType());
        bundle.putInt(KEY_ERRCODE, errCode);
        bundle.putString(KEY_ERRSTR, errStr);
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERRCODE);
        errStr = bundle.getString(KEY_ERRSTR);
        transaction = bundle.getString(KEY_TRANSACTION);
    }
}
