// Stand-in for Huawei ML Kit: MLRemoteTranslateSetting, the language pair of a cloud translator.
package com.huawei.hms.mlsdk.translate.cloud;

import java.util.Objects;

public class MLRemoteTranslateSetting {
    private final String sourceLangCode;
    private final String targetLangCode;

    private MLRemoteTranslateSetting(String sourceLangCode, String targetLangCode) {
        this.sourceLangCode = sourceLangCode;
        this.targetLangCode = targetLangCode;
    }

    public String getSourceLangCode() {
        return sourceLangCode;
    }

    public String getTargetLangCode() {
        return targetLangCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MLRemoteTranslateSetting)) {
            return false;
        }
        MLRemoteTranslateSetting other = (MLRemoteTranslateSetting) o;
        return Objects.equals(sourceLangCode, other.sourceLangCode) && Objects.equals(targetLangCode, other.targetLangCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceLangCode, targetLangCode);
    }

    public static class Factory {
        private String sourceLangCode = "auto";
        private String targetLangCode;

        public Factory setSourceLangCode(String code) {
            sourceLangCode = code;
            return this;
        }

        public Factory setTargetLangCode(String code) {
            targetLangCode = code;
            return this;
        }

        public MLRemoteTranslateSetting create() {
            return new MLRemoteTranslateSetting(sourceLangCode, targetLangCode);
        }
    }
}
