// Stand-in for Huawei ML Kit: SynthesisCallback, where a synthesis engine hands each piece of audio it made.
package com.huawei.hms.mlsdk.net;

public interface SynthesisCallback {
    void dispatchAudio(AudioFrame frame, byte[] data, int offset, int length, int sampleRate, int channels);
}
