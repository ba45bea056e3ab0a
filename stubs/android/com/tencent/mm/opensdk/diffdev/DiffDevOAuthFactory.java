// Stand-in for the WeChat OpenSDK: makes the QR-code sign-in handle.
package com.tencent.mm.opensdk.diffdev;

public class DiffDevOAuthFactory {
    private DiffDevOAuthFactory() {
    }

    public static IDiffDevOAuth getDiffDevOAuth() {
        return new DiffDevOAuthStandIn();
    }
}
