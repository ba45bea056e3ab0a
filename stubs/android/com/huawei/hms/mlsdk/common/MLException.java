// Stand-in for Huawei ML Kit: MLException, a failure with the SDK's error code.
package com.huawei.hms.mlsdk.common;

public class MLException extends Exception {
    public static final int INNER = 2;

    private final int errCode;

    public MLException(String message, int errCode) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
