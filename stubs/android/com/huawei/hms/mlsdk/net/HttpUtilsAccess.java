// Stand-in for Huawei ML Kit: HttpUtilsAccess, the marker type of HttpUtils' constructor (its singleton passes null).
package com.huawei.hms.mlsdk.net;

public final class HttpUtilsAccess {
    private HttpUtilsAccess() {
    }
}
