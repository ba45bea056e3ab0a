package app.video.playback.controls;

import com.brineria.xgntbkt.columns.video.songMain;

/**
 * Runs on the UI thread to put the record controls back to their idle state.
 */
public final class RecordResetTask implements Runnable
{
    public final com.brineria.xgntbkt.columns.video.RecordClickListener holder;


    @Override
    public final void run() {
        com.brineria.xgntbkt.columns.video.RecordClickListener holder = this.holder;
        songMain s = holder.main;
        int duration = s.recordDuration;
        // Passing duration as both arguments draws the progress as full.
        s.updateProgress(duration, duration);
        holder.main.recordText.setText("点击录音");
        holder.main.recordIcon.setImageLevel(1);
    }

    public RecordResetTask(com.brineria.xgntbkt.columns.video.RecordClickListener holder)
    {
        this.holder = holder;
    }
}
