// Stand-in for Huawei ML Kit: MLTtsAudioFragment, a piece of synthesised 16 kHz mono 16-bit PCM.
package com.huawei.hms.mlsdk.tts;

public class MLTtsAudioFragment {
    public static final int SAMPLE_RATE_16K = 16000;

    private final byte[] audioData;

    public MLTtsAudioFragment(byte[] audioData) {
        this.audioData = audioData;
    }

    public byte[] getAudioData() {
        return audioData;
    }

    public int getSampleRate() {
        return SAMPLE_RATE_16K;
    }
}
