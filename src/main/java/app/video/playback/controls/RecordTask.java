/*
 * Finishes a recording on the video screen: it sets recordState to 2, resets the record control,
 * converts the raw PCM capture to WAV and, if the WAV exists, may send it for scoring and then
 * starts its playback; if not, it shows a no-recording message. View changes are posted with
 * runOnUiThread.
 */
package app.video.playback.controls;

import app.support.util.helper.misc.AppConfig;
import app.audio.recording.AudioRecorder;
import app.audio.recording.AudioScoreCallback;
import app.common.text.AudioConverter;

import com.brineria.xgntbkt.columns.video.videoMain;

public final class RecordTask implements AudioRecorder.ConvertCallback
{
    public final videoMain.RecordClickListener owner;
    public final String basePath;
    public final videoMain.SentenceItem settings;
    public final String outputName;


    @Override
    public final void run() {
        videoMain.RecordClickListener owner = this.owner;
        String ss = this.basePath;
        videoMain.SentenceItem settings = this.settings;
        String ss2 = this.outputName;
        owner.main.recordState = 2;
        owner.main.activity.runOnUiThread(new VideoRecordResetTask(owner));
        // For a base path of x the input is x_out.pcm and the output is x.wav.
        String ss3 = ss + "_out.pcm";
        String wavname = ss + ".wav";
        AppConfig.convertPcmToWav(ss3, wavname, true);
        if (AudioConverter.fileExists(wavname))
        {
            // Scoring happens only when scoreFlag is positive, and the callback is built with the
            // request id read at this moment.
            if (settings.scoreFlag > 0) {
                videoMain main = owner.main;
                String text = settings.copyText;
                String ss4 = "pcm";
                new AudioScoreCallback(text, ss2, wavname, main.activity.pendingIndex, ss4, main.new ScoreCallback(main.pendingRequestId));
            }
            owner.main.activity.runOnUiThread(new PlaybackStartTask(owner, settings, wavname));
        }
        else
        {
            // No WAV was produced, so recordState drops back to 0 and the play control shows the
            // message with icon level 0.
            owner.main.recordState = 0;
            videoMain main = owner.main;
            String ss4 = "无录音";
            main.activity.runOnUiThread(() -> {
                main.playRecordText.setText(ss4);
                owner.main.playRecordIcon.setImageLevel(0);
            });
        }
    }

    public RecordTask(videoMain.RecordClickListener owner, String basePath, videoMain.SentenceItem settings, String outputName)
    {
        this.owner = owner;
        this.basePath = basePath;
        this.settings = settings;
        this.outputName = outputName;
    }
}
