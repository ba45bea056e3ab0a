// Stand-in for Huawei ML Kit: AudioResult, a piece of synthesised PCM audio with its session, format, language and voice.
package com.huawei.hms.mlsdk.net;

public class AudioResult {
    public final String sessionId;
    public final byte[] data;
    public final int offset;
    public final int length;
    public final int sampleRate;
    public final int channels;
    public final String language;
    public final String voice;

    private AudioResult(AudioResultBuilder b) {
        sessionId = b.sessionId;
        data = b.data;
        offset = b.offset;
        length = b.length;
        sampleRate = b.sampleRate;
        channels = b.channels;
        language = b.language;
        voice = b.voice;
    }

    public static class AudioResultBuilder {
        private String sessionId;
        private byte[] data;
        private int offset;
        private int length;
        private int sampleRate;
        private int channels;
        private String language;
        private String voice;

        public AudioResultBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public AudioResultBuilder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public AudioResultBuilder setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public AudioResultBuilder setLength(int length) {
            this.length = length;
            return this;
        }

        public AudioResultBuilder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public AudioResultBuilder setChannels(int channels) {
            this.channels = channels;
            return this;
        }

        public AudioResultBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public AudioResultBuilder setVoice(String voice) {
            this.voice = voice;
            return this;
        }

        public AudioResult build() {
            return new AudioResult(this);
        }
    }
}
