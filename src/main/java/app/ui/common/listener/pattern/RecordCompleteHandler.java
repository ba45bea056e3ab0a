/*
 * Finishes a recording on the main pattern screen: converts the PCM capture to WAV, sends the WAV
 * for scoring with a ScoreCallback from owner.main, and plays it back on the UI thread. Shared
 * state lives on owner.main; recordState becomes 2 after conversion and 3 when playback is set up.
 */
package app.ui.common.listener.pattern;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;

import app.audio.recording.AudioScoreCallback;
import app.audio.recording.AudioRecorder;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.pattern.patternMain;

import java.io.IOException;

public class RecordCompleteHandler implements AudioRecorder.ConvertCallback {
    public final patternMain.RecordClickListener owner;
    public final String fileName;
    public final String outputName;

    public RecordCompleteHandler(patternMain.RecordClickListener owner, String fileName, String outputName) {
        this.owner = owner;
        this.fileName = fileName;
        this.outputName = outputName;
    }

    @Override
    public void run() {
        if (owner.main.activity.isFinishing() || owner.main.destroyed) return;
        String pcmPath = AudioConverter.appendPath(new StringBuilder(), fileName, "_out.pcm");
        String wavPath = fileName + ".wav";
        AppConfig.convertPcmToWav(pcmPath, wavPath, true);

        // These flags are reset even when no WAV was produced, in which case the method returns
        // with recordState left at 2 and no UI change.
        owner.main.recordState = 2;
        owner.main.scored = false;
        owner.main.recordFinished = false;
        if (!AudioConverter.fileExists(wavPath)) {
            return;
        }
        // Scoring gets studyItem.filePath as its first argument and 0 where the follow screen
        // passes unitInfo._id.
        new AudioScoreCallback(owner.main.studyItem.filePath, outputName, wavPath, 0, "pcm", owner.main.new ScoreCallback());
        // 播放录音
        owner.main.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.main.activity.isFinishing() || owner.main.destroyed) return;
                owner.main.recordState = 3;
                owner.main.recordText.setText("正在播放您的录音。");
                // Any current playback is stopped and the player reset so the new WAV can be
                // loaded; lastClickedId is set to the play-record button before start.
                if (owner.main.mediaPlayer.isPlaying()) owner.main.mediaPlayer.stop();
                owner.main.mediaPlayer.reset();
                try {
                    owner.main.mediaPlayer.setDataSource(wavPath);
                    owner.main.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!owner.main.mediaPlayer.isPlaying()) {
                    owner.main.lastClickedId = R.id.rlPlayRecord;
                    owner.main.mediaPlayer.start();
                }
            }
        });
    }
}
