// Stand-in for the WeChat OpenSDK: outcome of a QR-code sign-in.
package com.tencent.mm.opensdk.diffdev;

public enum OAuthErrCode {
    WechatAuth_Err_OK
}
