/*
 * Starts one speech recognition run off the calling thread. It stores on the AsrHelper a new audio
 * base path, the record mode and the translate mode, then passes a recognize-speech intent with
 * the chosen language to owner.recognizer.
 */
package app.audio.recording;

import android.content.Intent;

import app.support.util.helper.misc.AppConfig;

public class SpeechRecognizeThread extends Thread {
    public final int index;
    public final String prefix;
    public final int featureType;
    public final String language;
    public final AsrHelper owner;

    @Override
    public void run() {
        owner.audioBasePath = prefix + AppConfig.randomString(8);
        owner.recordMode = index;
        owner.translateMode = featureType;
        Intent intent = new Intent("com.huawei.hms.mlsdk.action.RECOGNIZE_SPEECH");
        // FEATURE is fixed at 12; the featureType argument only goes to owner.translateMode.
        intent.putExtra("LANGUAGE", language).putExtra("FEATURE", 12);
        owner.recognizer.startRecognizing(intent);
    }

    public SpeechRecognizeThread(AsrHelper owner, String prefix, int index, int featureType, String language) {
        this.owner = owner;
        this.prefix = prefix;
        this.index = index;
        this.featureType = featureType;
        this.language = language;
    }
}
