// Stand-in for the WeChat OpenSDK: test switch of the pay stand-in (no such class in the real SDK).
package com.tencent.mm.opensdk.openapi;

/**
 * WeChat Pay always answers unpaid (ERR_USER_CANCEL). Only tests set {@link #paidForTests} to make
 * it answer ERR_OK; app code never sets it.
 */
public final class WXPayStandIn {
    public static volatile boolean paidForTests = false;

    private WXPayStandIn() {
    }
}
