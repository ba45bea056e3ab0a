/*
 * Adapts a translator and text into a Callable for asyncTranslate; call runs the synchronous
 * translation through MLRemoteTranslator.translate and lets its MLException propagate.
 */
package com.huawei.hms.mlsdk.translate.cloud;

import com.huawei.hms.mlsdk.common.MLException;

import java.util.concurrent.Callable;

public class TranslateTask implements Callable<String> {

    public final MLRemoteTranslator translator;

    public final String text;

    public TranslateTask(MLRemoteTranslator translator, String text) {
        this.translator = translator;
        this.text = text;
    }

    @Override
    public String call() throws MLException {
        return MLRemoteTranslator.translate(translator, text);
    }

}
