package app.word.dialog;

import app.audio.PcmConverter;
import app.util.Utils;
import app.audio.recording.AudioScoreCallback;
import app.audio.recording.ConvertCallbacks;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.textbook.textbookMain;

import java.io.File;

/**
 * Converts the recorded pcm to wav, then either sends it for scoring in sentence mode or marks
 * conversion as done.
 */
public final class PcmConvertTask implements ConvertCallbacks.ConvertCallback {
    public final com.brineria.xgntbkt.columns.textbook.TextbookMainRef owner;
    public final String baseName;
    public final String title;

    public PcmConvertTask(com.brineria.xgntbkt.columns.textbook.TextbookMainRef click, String baseName, String title) {
        this.owner = click;
        this.baseName = baseName;
        this.title = title;
    }

    @Override
    public void run() {
        com.brineria.xgntbkt.columns.textbook.TextbookMainRef click = owner;
        String baseFile = baseName;
        String requestText = title;

        textbookMain textbook = click.textbook;

        // busy is cleared here, so the branch that checks it runs only if busy is set elsewhere
        // while the conversion runs.
        textbook.state = 2;
        textbook.converted = false;
        textbook.busy = false;
        textbook.activity.runOnUiThread(new ProgressSyncTask(click));

        // 录音的 pcm 转为 wav
        String inputWav = baseFile + "_out.pcm";
        // For example, baseName "a" reads "a_out.pcm" and writes "a.wav".
        String outputWav = baseFile + ".wav";
        PcmConverter.convert(inputWav, outputWav, true);
        // Success is judged only by the wav existing; if it is missing, nothing else happens and
        // state stays 2.
        if (Utils.isFileExists(outputWav)) {
            if (textbook.sentenceMode) {
                com.brineria.xgntbkt.columns.textbook.TextbookUnit item = textbook.activity.sentences.get(textbook.currentIndex);
                new AudioScoreCallback(item.text, requestText, outputWav, textbook.activity.userToken, "pcm", textbook.new ExerciseDialog(null));
            } else {
                textbook.converted = true;
                if (textbook.busy) {
                    textbook.playButton.setImageLevel(1);
                    String key = Utils.concat(new StringBuilder().append(textbook.outputDir).append(MainApp.userInfo.userId).append("_"), textbook.suffix, ".wav");

                    File file2 = new File(key);
                    // Icon level 1 only for an existing, non-empty regular file.
                    if (file2.exists() && file2.isFile() && file2.length() > 0) {
                        textbook.iconView.setImageLevel(1);
                    } else {
                        textbook.iconView.setImageLevel(0);
                    }
                    textbook.state = 0;
                }
            }
            // The player reset is posted to the UI thread in both modes.
            textbook.activity.runOnUiThread(new PlayerResetTask(click, outputWav));
        }
    }
}
