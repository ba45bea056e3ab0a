// Stand-in for Huawei ML Kit: MLTtsConfig, the language, voice, speed and volume of a speech engine.
package com.huawei.hms.mlsdk.tts;

public class MLTtsConfig {
    private String language = "zh-Hans";
    private String person = "";
    private float speed = 1.0f;
    private float volume = 1.0f;

    public MLTtsConfig setLanguage(String language) {
        this.language = language;
        return this;
    }

    public MLTtsConfig setPerson(String person) {
        this.person = person;
        return this;
    }

    public MLTtsConfig setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    public MLTtsConfig setVolume(float volume) {
        this.volume = volume;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public String getPerson() {
        return person;
    }

    public float getSpeed() {
        return speed;
    }

    public float getVolume() {
        return volume;
    }
}
