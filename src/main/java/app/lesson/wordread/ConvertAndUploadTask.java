/*
 * Runs after a recording is converted. It turns the PCM output into a WAV file, resets the owner
 * screen's record flags, and if the WAV exists, creates the score callback and posts playback to
 * the UI thread. Nothing happens once the owner is finishing or destroyed.
 */
package app.lesson.wordread;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;

import app.audio.recording.AudioScoreCallback;
import app.audio.recording.AudioRecorder;

import com.brineria.xgntbkt.columns.danci.WordRead;

public final class ConvertAndUploadTask implements AudioRecorder.ConvertCallback {
    public final WordRead.RecordClickListener wordRead;
    public final String path;
    public final String name;

    public ConvertAndUploadTask(WordRead.RecordClickListener wordRead, String s, String s2) {
        this.wordRead = wordRead;
        this.path = s;
        this.name = s2;
    }

    @Override
    public final void run() {
        WordRead.RecordClickListener wordRead = this.wordRead;
        String path = this.path;
        String name = this.name;
        if (!wordRead.owner.activity.isFinishing() && !wordRead.owner.destroyed) {
            String pcmPath = AudioConverter.combinePath(path, "_out.pcm");
            // The WAV name just appends ".wav" to the given path, so "rec/a" becomes "rec/a.wav".
            String wavPath = path + ".wav";
            AppConfig.convertPcmToWav(pcmPath, wavPath, true);
            wordRead.owner.recordState = 2;
            wordRead.owner.recordDone = false;
            wordRead.owner.hasPlayedRecord = false;
            // The flags above are reset even when no WAV was written; scoring and playback run
            // only if the file is there.
            if (AudioConverter.fileExists(wavPath)) {
                // Created for its side effects; the instance is not kept.
                new AudioScoreCallback(wordRead.owner.wordEnText.getText().toString(), name,
                        wavPath, wordRead.owner.activity.lessonIndex, "pcm", wordRead.owner.new RecordScoreListener());
                wordRead.owner.activity.runOnUiThread(new RecordPlayTask(wordRead, wavPath));
            }
        }
    }
}
