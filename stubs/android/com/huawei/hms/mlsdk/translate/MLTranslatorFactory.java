// Stand-in for Huawei ML Kit: MLTranslatorFactory, which hands out the cloud translator for a setting.
package com.huawei.hms.mlsdk.translate;

import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.translate.cloud.MLRemoteTranslateSetting;
import com.huawei.hms.mlsdk.translate.cloud.MLRemoteTranslator;

public class MLTranslatorFactory {
    private static final MLTranslatorFactory INSTANCE = new MLTranslatorFactory();

    public static MLTranslatorFactory getInstance() {
        return INSTANCE;
    }

    public MLRemoteTranslator getRemoteTranslator(MLRemoteTranslateSetting setting) {
        return MLRemoteTranslator.getInstance(MLApplication.getInstance(), setting);
    }
}
