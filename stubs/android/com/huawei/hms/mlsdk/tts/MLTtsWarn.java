// Stand-in for Huawei ML Kit: MLTtsWarn, a warning during synthesis.
package com.huawei.hms.mlsdk.tts;

public class MLTtsWarn {
    public final int warnId;
    public final String warnMsg;
    public final Object extension;

    public MLTtsWarn(int warnId, String warnMsg, Object extension) {
        this.warnId = warnId;
        this.warnMsg = warnMsg;
        this.extension = extension;
    }
}
