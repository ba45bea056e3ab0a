// Stand-in for Huawei ML Kit: AudioFrame, which session, language and voice a piece of synthesised audio belongs to.
package com.huawei.hms.mlsdk.net;

public class AudioFrame {
    private final String sessionId;
    private final String language;
    private final String voice;

    public AudioFrame(String sessionId, String language, String voice) {
        this.sessionId = sessionId;
        this.language = language;
        this.voice = voice;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getLanguage() {
        return language;
    }

    public String getVoice() {
        return voice;
    }
}
