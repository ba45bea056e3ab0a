// Stand-in for Huawei ML Kit: MLTtsError, why a synthesis failed.
package com.huawei.hms.mlsdk.tts;

public class MLTtsError {
    public static final int ERR_INTERNAL = 11301;

    public final int errorId;
    public final String errorMsg;
    public final Object extension;

    public MLTtsError(int errorId, String errorMsg, Object extension) {
        this.errorId = errorId;
        this.errorMsg = errorMsg;
        this.extension = extension;
    }
}
