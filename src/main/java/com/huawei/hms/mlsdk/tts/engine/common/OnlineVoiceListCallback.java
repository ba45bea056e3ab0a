/*
 * Handles the online voice-list reply: it logs the request's round-trip time and the raw body,
 * then checks the body with the "online" checkResponse. On success the "languages" array is
 * compared as a string with the provider's cached copy. On a difference the updated flag is set
 * and the cache replaced, and then code 0 is reported. A failed check is logged and reported as
 * code 1, and transport errors go to notifyFailure.
 */
package com.huawei.hms.mlsdk.tts.engine.common;

import android.text.TextUtils;

import com.huawei.hms.mlsdk.net.JsonUtils;
import com.huawei.hms.mlsdk.net.Logger;

import java.io.IOException;

import org.json.JSONArray;

import httpcore.BaseFragment;
import httpcore.HttpCall;
import httpcore.HttpResponse;

public class OnlineVoiceListCallback implements BaseFragment {
    /**
     * Milliseconds, on the same clock as System.currentTimeMillis, captured by the caller when the
     * request was sent.
     */
    public final long startTime;

    public final SpeakerProvider.InitListener listener;

    public final SpeakerProvider provider;

    public OnlineVoiceListCallback(SpeakerProvider provider, SpeakerProvider.InitListener l, long time) {
        this.provider = provider;
        this.listener = l;
        this.startTime = time;
    }

    @Override
    public void onFailure(HttpCall call, IOException e) {
        SpeakerProvider.notifyFailure(provider, e, listener);
    }

    @Override
    public void onResponse(HttpCall call, HttpResponse httpResponse) {
        // Elapsed time is now minus startTime, e.g. a start of 1000 and a reply at 1350 logs 350.
        Logger.debug("SpeakerProvider", com.huawei.hms.mlsdk.net.StringBuilders.of("request time is : ").append(System.currentTimeMillis() - startTime).toString());
        String sResp = httpResponse.body.string();
        Logger.debug("SpeakerProvider", "Voice list response=" + sResp);
        if (SpeakerProvider.checkResponse(provider, "online", sResp)) {
            JSONArray languages = JsonUtils.getArray(JsonUtils.toObject(sResp), "languages");
            // Compares the array's string form, so any change in content or order marks the
            // provider as updated.
            if (!TextUtils.equals(SpeakerProvider.getCachedLanguages(provider), languages.toString())) {
                SpeakerProvider.setUpdated(provider, true);
                SpeakerProvider.setCachedLanguages(provider, languages.toString());
            }
            // Code 0 is reported whether or not the cache changed.
            if (listener != null) {
                listener.onInit(0);
            }
        } else {
            Logger.error("SpeakerProvider", "Use default List; Voice list parse error.[" + sResp + "]");
            if (listener != null) {
                listener.onInit(1);
            }
        }
    }
}
