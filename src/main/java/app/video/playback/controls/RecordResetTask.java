/*
 * Runnable that puts the song screen's record control back to its idle look: a full progress bar
 * at the record duration, the prompt text and icon level 1.
 */
package app.video.playback.controls;

import com.brineria.xgntbkt.columns.video.songMain;

public final class RecordResetTask implements Runnable
{
    public final songMain.RecordClickListener holder;


    @Override
    public final void run() {
        songMain.RecordClickListener holder = this.holder;
        songMain s = holder.owner;
        int duration = s.recordDuration;
        // Passing the duration as both values draws the bar full.
        s.updateProgress(duration, duration);
        holder.owner.recordText.setText("点击录音");
        holder.owner.recordIcon.setImageLevel(1);
    }

    public RecordResetTask(songMain.RecordClickListener holder)
    {
        this.holder = holder;
    }
}
