// Stand-in for Huawei ML Kit: TranslationItem, one translated text with its language codes.
package com.huawei.hms.mlsdk.translate;

public class TranslationItem {
    private final String targetLangCode;
    private final String text;
    private final String sourceLangCode;

    public TranslationItem(String targetLangCode, String text, String sourceLangCode) {
        this.targetLangCode = targetLangCode;
        this.text = text;
        this.sourceLangCode = sourceLangCode;
    }

    public String getText() {
        return text;
    }

    public String getTargetLangCode() {
        return targetLangCode;
    }

    public String getSourceLangCode() {
        return sourceLangCode;
    }
}
