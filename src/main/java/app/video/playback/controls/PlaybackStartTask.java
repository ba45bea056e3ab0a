/*
 * Runnable that starts playing a converted recording through videoMain's audioPlayer. It sets
 * recordState to 3 and switches the record label and icon to their stop state. When the sentence's
 * scoreFlag is above zero, it also shows the score progress and blanks the old score text.
 */
package app.video.playback.controls;

import android.view.View;

import com.brineria.xgntbkt.columns.video.videoMain;

import java.io.IOException;

/**
 * 录音解码后回调播放线程
 */
public final class PlaybackStartTask implements Runnable {
    final public videoMain.RecordClickListener outer;
    final public videoMain.SentenceItem info;
    final public String path;

     public PlaybackStartTask(videoMain.RecordClickListener outer, videoMain.SentenceItem info, String path) {
        this.outer = outer;
        this.info = info;
        this.path = path;
     }

    @Override
    public final void run() {
        videoMain.RecordClickListener holder = this.outer;
        videoMain.SentenceItem info = this.info;
        String path = this.path;
        holder.main.recordState = 3;
        if (info.scoreFlag > 0) {
            holder.main.scoreProgress.setVisibility(View.VISIBLE);
            holder.main.scoreText.setText("");
        }
        // reset() returns the player to its idle state, which MediaPlayer requires before
        // setDataSource accepts a new file.
        holder.main.audioPlayer.reset();
        try {
            holder.main.audioPlayer.setDataSource(path);
            holder.main.audioPlayer.prepare();
        } catch (IOException e) {
            // An I/O failure is only logged; the steps below still run.
            e.printStackTrace();
        }
        holder.main.audioPlayer.start();
        holder.main.playRecordText.setText("点击停止");
        holder.main.playRecordIcon.setImageLevel(0);
    }
}
