/*
 * Holds the settings for one synthesis request through chained setters that each return the same
 * instance. Volume, speed and pitch are converted from the caller's scale to the engine's by the
 * same multiply-round-clamp step, each with its own upper bound. The voice is resolved through
 * VoiceAliases when a matching key exists. Until their setters run, the three float fields stay
 * 0f, below every clamp minimum, and the format stays 0.
 */
package com.huawei.hms.mlsdk.tts.engine.common;

import com.huawei.hms.mlsdk.net.VoiceAliases;

public class VoiceConfig {
    private String language;
    private String voice;
    private float volume;
    private float speed;
    private float pitch;
    private String sessionId;
    private int format;

    public int getFormat() {
        return format;
    }

    // Scales the value by 5, rounds it to one decimal and clamps it to the engine's range.
    public VoiceConfig setVolume(float volume) {
        // Math.round returns an int, which is cast to float before dividing by 10. For example,
        // 1.0 becomes 50, then 5.0, and 0.1 becomes 5, then 0.5, which is raised to 1. NaN rounds
        // to 0 and is also raised to 1.
        float newVolume = (float) Math.round(volume * 5 * 10) / 10;
        if (newVolume < 1f) {
            this.volume = 1f;
            return this;
        }
        if (newVolume > 20f) {
            this.volume = 20f;
            return this;
        }
        this.volume = newVolume;
        return this;
    }

    public VoiceConfig setFormat(int audioFormat) {
        this.format = audioFormat;
        return this;
    }

    public VoiceConfig setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public VoiceConfig setSpeed(float speed) {
        // Same conversion with a ceiling of 25: 1.5 gives 75, then 7.5, and 6.0 gives 30.0, which
        // is capped at 25.
        float newSpeed = (float) Math.round(speed * 5 * 10) / 10;
        if (newSpeed < 1f) {
            this.speed = 1f;
            return this;
        }
        if (newSpeed > 25f) {
            this.speed = 25f;
            return this;
        }
        this.speed = newSpeed;
        return this;
    }

    /**
     * Ignores its argument and changes no field; it only returns this for chaining.
     */
    public VoiceConfig noOp(int anInt) {
        return this;
    }

    public VoiceConfig setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public VoiceConfig setPitch(float pitch) {
        // Same conversion with a ceiling of 9: 1.0 gives 5.0, and 2.0 gives 10.0, which is capped
        // at 9.
        float newPitch = (float) Math.round(pitch * 5 * 10) / 10;
        if (newPitch < 1f) {
            this.pitch = 1f;
            return this;
        }
        if (newPitch > 9) {
            this.pitch = 9f;
            return this;
        }
        this.pitch = newPitch;
        return this;
    }

    public VoiceConfig setVoice(String voice) {
        // A known alias is replaced by its mapped name; any other value is stored as given.
        if (VoiceAliases.map.containsKey(voice)) {
            this.voice = VoiceAliases.map.get(voice);
        } else {
            this.voice = voice;
        }
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public String getVoice() {
        return voice;
    }

    public float getVolume() {
        return volume;
    }

    public float getSpeed() {
        return speed;
    }

    public float getPitch() {
        return pitch;
    }
}
