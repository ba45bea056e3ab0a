/*
 * Runnable, posted by RecordTask on the UI thread, that returns the video screen's record control
 * to idle: progress shown full at the record duration, and the prompt text and icon level 1
 * restored.
 */
package app.video.playback.controls;

import com.brineria.xgntbkt.columns.video.videoMain;

public final class VideoRecordResetTask implements Runnable
{
    public final videoMain.RecordClickListener owner;


    @Override
    public final void run() {
        videoMain main = owner.main;
        int duration = main.recordDuration;
        main.updateProgress(duration, duration);
        owner.main.recordText.setText("点击录音");
        owner.main.recordIcon.setImageLevel(1);
    }

    public VideoRecordResetTask(videoMain.RecordClickListener owner)
    {
        this.owner = owner;
    }
}
