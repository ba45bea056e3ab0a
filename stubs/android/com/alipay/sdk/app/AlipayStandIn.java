// Stand-in for the Alipay SDK: test switch of the PayTask stand-in (no such class in the real SDK).
package com.alipay.sdk.app;

/**
 * Alipay always answers unpaid (resultStatus "6001"). Only tests set {@link #paidForTests} to make
 * it answer "9000"; app code never sets it.
 */
public final class AlipayStandIn {
    public static volatile boolean paidForTests = false;

    private AlipayStandIn() {
    }
}
