/*
 * Base for synthesis engines that forwards audio chunks and events to one replaceable
 * SynthesisListener. When the listener is null, calls are dropped with a warning. It also keeps a
 * list of allowed names for isAllowed.
 */
package com.huawei.hms.mlsdk.net;

import android.os.Bundle;

import com.huawei.hms.mlsdk.tts.engine.common.VoiceConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class SynthesisDispatcher implements SynthesisCallback {
    public List<String> allowedNames = new ArrayList();
    public VoiceConfig commonConfig;
    public SynthesisListener listener;

    @Override // com.huawei.hms.mlsdk.net.SynthesisCallback
    public void dispatchAudio(AudioFrame audioFrame, byte[] bArr, int i, int i2, int i3, int i4) {
        // The field is read once into a local, so a setListener(null) from another thread between
        // the check and the call cannot cause a NullPointerException.
        SynthesisListener synthesisListener = this.listener;
        if (synthesisListener == null) {
            Logger.w("SynthesisEngine", "Listener has been clear");
            return;
        }
        // Wraps i2 bytes of bArr starting at i, with sample rate i3 and i4 channels, together with
        // the frame's session, language and voice.
        AudioResult build = new AudioResult.AudioResultBuilder().setSessionId(audioFrame.getSessionId()).setData(bArr).setOffset(i).setLength(i2).setSampleRate(i3).setChannels(i4).setLanguage(audioFrame.getLanguage()).setVoice(audioFrame.getVoice()).build();
        synthesisListener.onAudio(audioFrame.getSessionId(), build);
    }

    public void setListener(SynthesisListener synthesisListener) {
        this.listener = synthesisListener;
    }

    public void onEvent(String str, int i, Bundle bundle) {
        SynthesisListener synthesisListener = this.listener;
        if (synthesisListener == null) {
            Logger.w("SynthesisEngine", "Listener has been clear");
        } else {
            synthesisListener.onEvent(str, i, bundle);
        }
    }

    /**
     * Returns false when the list is null or the name is not in it; matching uses equals.
     */
    public boolean isAllowed(String str) {
        List<String> list = this.allowedNames;
        return list != null && list.contains(str);
    }
}
