/*
 * Passes the reply to an asynchronous HTTP call on to saveVoices or reports failure. Transport
 * errors go to notifyFailure. A body accepted by isValidVoiceList continues directly. A body
 * passing the "offline" checkResponse first has its parsed voices appended to the provider's
 * offline list and then continues. Anything else is logged and reported to the listener as code 1.
 */
package com.huawei.hms.mlsdk.tts.engine.common;

import com.huawei.hms.mlsdk.net.Logger;

import java.io.IOException;

import httpcore.BaseFragment;
import httpcore.HttpCall;
import httpcore.HttpResponse;
import httpcore.HttpClient;

public class SaveVoicesCallback implements BaseFragment {
    public final SpeakerProvider.InitListener listener;

    public final SpeakerProvider provider;

    /**
     * Unused here apart from being forwarded to saveVoices.
     */
    public final HttpClient voiceData;

    public SaveVoicesCallback(SpeakerProvider provider, SpeakerProvider.InitListener listener, HttpClient voiceData) {
        this.provider = provider;
        this.listener = listener;
        this.voiceData = voiceData;
    }

    @Override
    public void onFailure(HttpCall call, IOException e) {
        SpeakerProvider.notifyFailure(provider, e, listener);
    }

    @Override
    public void onResponse(HttpCall call, HttpResponse httpResponse) {
        String sResp = httpResponse.body.string();
        if (SpeakerProvider.isValidVoiceList(provider, sResp)) {
            SpeakerProvider.saveVoices(provider, listener, voiceData);
            return;
        }
        if (SpeakerProvider.checkResponse(provider, "offline", sResp)) {
            SpeakerProvider.getOfflineVoices(provider).addAll(SpeakerProvider.parseOfflineVoices(provider, sResp));
            SpeakerProvider.saveVoices(provider, listener, voiceData);
            return;
        }
        Logger.error("SpeakerProvider", "Use default List; Voice list parse error.[" + sResp + "]");
        // With a null listener the error is only logged.
        if (listener != null) {
            listener.onInit(1);
        }
    }
}
