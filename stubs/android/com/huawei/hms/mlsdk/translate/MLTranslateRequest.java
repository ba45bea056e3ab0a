// Stand-in for Huawei ML Kit: MLTranslateRequest, the body sent to the ML cloud's translate service.
package com.huawei.hms.mlsdk.translate;

import java.util.List;

public class MLTranslateRequest {
    private String sourceLangCode;
    private final String targetLangCode;
    private final List<String> texts;

    public MLTranslateRequest(String sourceLangCode, String targetLangCode, List<String> texts) {
        this.sourceLangCode = sourceLangCode;
        this.targetLangCode = targetLangCode;
        this.texts = texts;
    }

    public List<String> getTexts() {
        return texts;
    }

    public void setSourceLangCode(String sourceLangCode) {
        this.sourceLangCode = sourceLangCode;
    }
}
