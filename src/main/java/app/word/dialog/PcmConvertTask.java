package app.word.dialog;

import app.support.util.helper.misc.AppConfig;
import app.common.text.AudioConverter;
import app.audio.recording.AudioScoreCallback;
import app.audio.recording.AudioRecorder;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.textbook.textbookMain;

import java.io.File;

/**
 * Converts the recorded pcm to wav, then either sends it for scoring (a scored sentence) or marks
 * conversion as done.
 */
public final class PcmConvertTask implements AudioRecorder.ConvertCallback {
    public final textbookMain.RecordClickListener owner;
    public final String baseName;
    public final String title;

    public PcmConvertTask(textbookMain.RecordClickListener click, String baseName, String title) {
        this.owner = click;
        this.baseName = baseName;
        this.title = title;
    }

    @Override
    public void run() {
        textbookMain.RecordClickListener click = owner;
        String baseFile = baseName;
        String requestText = title;

        textbookMain textbook = click.textbook;

        // resumeAfterRecord is cleared here, so the branch that checks it runs only if it is set
        // elsewhere while the conversion runs.
        textbook.playState = 2;
        textbook.hasAudioLoaded = false;
        textbook.resumeAfterRecord = false;
        textbook.activity.runOnUiThread(new ProgressSyncTask(click));

        // 录音的 pcm 转为 wav
        String inputWav = baseFile + "_out.pcm";
        // For example, baseName "a" reads "a_out.pcm" and writes "a.wav".
        String outputWav = baseFile + ".wav";
        AppConfig.convertPcmToWav(inputWav, outputWav, true);
        // Success is judged only by the wav existing; if it is missing, nothing else happens and
        // playState stays 2.
        if (AudioConverter.fileExists(outputWav)) {
            if (textbook.isScored) {
                textbookMain.PageItem item = textbook.activity.textbookUnits.get(textbook.currentIndex);
                new AudioScoreCallback(item.sentence, requestText, outputWav, textbook.activity.sessionCount, "pcm", textbook.new ScoreHandler());
            } else {
                textbook.hasAudioLoaded = true;
                if (textbook.resumeAfterRecord) {
                    textbook.recordIcon.setImageLevel(1);
                    String key = AudioConverter.buildPath(new StringBuilder().append(textbook.audioDir).append(MainApp.settings.selectedLessonId).append("_"), textbook.sentenceIndex, ".wav");

                    File file2 = new File(key);
                    // Icon level 1 only for an existing, non-empty regular file.
                    if (file2.exists() && file2.isFile() && file2.length() > 0) {
                        textbook.playRecordIcon.setImageLevel(1);
                    } else {
                        textbook.playRecordIcon.setImageLevel(0);
                    }
                    textbook.playState = 0;
                }
            }
            // The player reset is posted to the UI thread in both modes.
            textbook.activity.runOnUiThread(new PlayerResetTask(click, outputWav));
        }
    }
}
