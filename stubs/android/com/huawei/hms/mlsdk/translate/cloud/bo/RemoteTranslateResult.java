// Stand-in for Huawei ML Kit: RemoteTranslateResult, one result of a translate reply; MLRemoteTranslator takes
// its sourceText as the text of the result.
package com.huawei.hms.mlsdk.translate.cloud.bo;

public class RemoteTranslateResult {
    private String sourceText;
    private String sourceLangCode;
    private String targetLangCode;

    public String getSourceText() {
        return sourceText;
    }

    public String getSourceLangCode() {
        return sourceLangCode;
    }

    public String getTargetLangCode() {
        return targetLangCode;
    }
}
