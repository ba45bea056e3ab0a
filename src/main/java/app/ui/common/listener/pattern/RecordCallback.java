/*
 * Finishes a recording on the follow screen: converts the captured PCM file to WAV, optionally
 * starts scoring it, and plays it back. All state lives on owner.follow, where recordState moves
 * to 2 while converting. It then becomes 0 if no WAV exists or playback cannot load, or 3 once
 * playback is set up. View changes are posted to the activity's UI thread, and the destroyed flag
 * is checked before any work and again inside the playback post.
 */
package app.ui.common.listener.pattern;

import android.view.View;

import app.support.util.helper.misc.AppConfig;
import app.common.text.AudioConverter;

import app.audio.recording.AudioScoreCallback;
import app.audio.recording.AudioRecorder;

import com.brineria.xgntbkt.columns.pattern.patternFollow;

import java.io.IOException;

public class RecordCallback implements AudioRecorder.ConvertCallback {
    public final patternFollow.RecordOwner owner;
    public final String fileName;
    public final patternFollow.RecordConfig recordConfig;
    public final String outputName;

    public RecordCallback(patternFollow.RecordOwner owner, String fileName, patternFollow.RecordConfig recordConfig, String outputName) {
        this.owner = owner;
        this.fileName = fileName;
        this.recordConfig = recordConfig;
        this.outputName = outputName;
    }

    @Override
    public void run() {
        // Once the screen is destroyed, nothing is converted and no state or views are touched.
        if (owner.follow.destroyed) return;
        owner.follow.recordState = 2;
        owner.follow.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.follow.resetProgress(owner.follow.maxProgress, owner.follow.maxProgress);
                owner.follow.recordText.setText("点击录音");
                owner.follow.recordIcon.setImageLevel(1);
            }
        });
        // Input is fileName joined with the _out.pcm suffix; output is fileName plus .wav, e.g.
        // /data/rec gives /data/rec.wav.
        String pcmPath = AudioConverter.appendPath(new StringBuilder(), fileName, "_out.pcm");
        String wavPath = fileName + ".wav";
        AppConfig.convertPcmToWav(pcmPath, wavPath, true);

        // A missing WAV resets state to 0 and returns before scoring and playback.
        if (!AudioConverter.fileExists(wavPath)) { // 无录音文件
            owner.follow.recordState = 0;
            owner.follow.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.follow.statusText.setText("无录音");
                    owner.follow.playIcon.setImageLevel(0);
                }
            });
            return;
        }
        // Scoring happens only when recordConfig.durationText is positive; results go to a
        // SpeedDialog wrapping owner.follow.speedCallback, and the score object itself is not
        // kept.
        if (recordConfig.durationText > 0) new AudioScoreCallback(recordConfig.cacheDir, outputName, wavPath, owner.follow.unitInfo._id, "pcm", owner.follow.new SpeedDialog(owner.follow.speedCallback));
        owner.follow.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the screen may be destroyed between posting this task and
                // its running.
                if (owner.follow.destroyed) return;
                owner.follow.recordState = 3;
                if (recordConfig.durationText > 0) {
                    owner.follow.resultView.setVisibility(View.VISIBLE);
                    owner.follow.resultText.setText("");
                }
                // MediaPlayer must be reset to idle before a new data source is set; a failed load
                // sets state 0 and leaves playback off.
                owner.follow.mediaPlayer.reset();
                try {
                    owner.follow.mediaPlayer.setDataSource(wavPath);
                    owner.follow.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    owner.follow.recordState = 0;
                    return;
                }
                owner.follow.mediaPlayer.start();
                owner.follow.statusText.setText("点击停止");
                owner.follow.playIcon.setImageLevel(0);
            }
        });
    }
}
