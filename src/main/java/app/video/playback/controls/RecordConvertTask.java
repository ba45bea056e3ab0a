/*
 * Convert callback for a songMain recording. It sets playState to 2 and converts the recorded PCM
 * file to WAV. If the WAV exists, it optionally starts scoring and hands playback to
 * PlaybackStarter on the UI thread; otherwise it sets playState back to 0 and shows the
 * no-recording label.
 */
package app.video.playback.controls;

import app.audio.recording.AudioRecorder;
import app.audio.recording.AudioScoreCallback;

import com.brineria.xgntbkt.columns.video.songMain;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;

/**
 * 录音转换回调
 */
public final class RecordConvertTask implements AudioRecorder.ConvertCallback {

    final public songMain.RecordClickListener holder;
    final public String path;
    final public songMain.SentenceItem info;
    final public String sourceName;

     public RecordConvertTask(songMain.RecordClickListener holder, String path, songMain.SentenceItem info, String sourceName) {
        this.holder = holder;
        this.path = path;
        this.info = info;
        this.sourceName = sourceName;
    }

    @Override
    public final void run() {
        songMain.RecordClickListener click = this.holder;
        String path = this.path;
        songMain.SentenceItem info = this.info;
        String sourceName = this.sourceName;
        // State 2 holds during conversion; PlaybackStarter later moves it to 3, and the failure
        // branch moves it to 0.
        click.owner.playState = 2;
        click.owner.activity.runOnUiThread(new RecordResetTask(click));
        // Both paths come from the base path: "/a/rec" gives "/a/rec_out.pcm" as input and
        // "/a/rec.wav" as output.
        String pcmFile = path + "_out.pcm";
        String wavFile = path + ".wav";
        AppConfig.convertPcmToWav(pcmFile, wavFile, true);
        // Success is decided by whether the WAV file exists, not by a return value from the
        // conversion.
        if (AudioConverter.fileExists(wavFile)) {
            if (info.scoreFlag > 0) {
                // The record tag current at this moment is handed to the score listener when it is
                // created.
                new AudioScoreCallback(info.subtitle, sourceName, wavFile, click.owner.activity.pendingIndex, "pcm", click.owner.new ScoreListener(click.owner.currentRecordTag));
            }
            click.owner.activity.runOnUiThread(new PlaybackStarter(click, info, wavFile));
        } else {
            click.owner.playState = 0;
            click.owner.activity.runOnUiThread(() -> {
                click.owner.playRecordText.setText("无录音");
                click.owner.playRecordIcon.setImageLevel(0);
            });
        }
    }
}
