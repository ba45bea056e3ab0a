/*
 * Handles the offline voice-list reply and records whether the provider's cached copy changed. A
 * body failing the "offline" checkResponse is logged and reported as code 1. Otherwise the parsed
 * voices are appended to the provider's offline list and the whole list is serialized. When that
 * string differs from the cached one, the updated flag is set and the cache replaced, and then
 * code 0 is reported.
 */
package com.huawei.hms.mlsdk.tts.engine.common;

import thirdparty.core.internal.RequestSigner;

import android.text.TextUtils;

import com.huawei.hms.mlsdk.net.Logger;

import java.io.IOException;

import httpcore.BaseFragment;
import httpcore.HttpCall;
import httpcore.HttpResponse;

public class OfflineVoiceListCallback implements BaseFragment {
    public final SpeakerProvider.InitListener listener;

    public final SpeakerProvider provider;

    public OfflineVoiceListCallback(SpeakerProvider provider, SpeakerProvider.InitListener l) {
        this.provider = provider;
        this.listener = l;
    }

    @Override
    public void onFailure(HttpCall call, IOException e) {
        SpeakerProvider.notifyFailure(provider, e, listener);
    }

    @Override
    public void onResponse(HttpCall call, HttpResponse httpResponse) {
        String sResp = httpResponse.body.string();
        if (!SpeakerProvider.checkResponse(provider, "offline", sResp)) {
            Logger.error("SpeakerProvider", "Use default List; Voice list parse error.[" + sResp + "]");
            if (listener != null) {
                listener.onInit(1);
            }
            return;
        }
        SpeakerProvider.getOfflineVoices(provider).addAll(SpeakerProvider.parseOfflineVoices(provider, sResp));
        // The whole list is serialized after the append, so entries held before this reply are
        // part of the comparison.
        String encryptVoice = new RequestSigner().serialize(SpeakerProvider.getOfflineVoices(provider));
        // TextUtils.equals is null-safe, so a null cached value counts as a change.
        if (!TextUtils.equals(SpeakerProvider.getCachedOffline(provider), encryptVoice)) {
            SpeakerProvider.setUpdated(provider, true);
            SpeakerProvider.setCachedOffline(provider, encryptVoice);
        }
        if (listener != null) {
            listener.onInit(0);
        }
    }
}
