package app.video.playback.controls;

import android.view.View;

import com.brineria.xgntbkt.columns.video.videoMain;

import java.io.IOException;

/**
 * 录音解码后回调播放线程
 */
public final class PlaybackStartTask implements Runnable {
    final public com.brineria.xgntbkt.columns.video.RecordClickListener outer;
    final public com.brineria.xgntbkt.columns.video.SentenceItem info;
    final public String path;

     public PlaybackStartTask(com.brineria.xgntbkt.columns.video.RecordClickListener outer, com.brineria.xgntbkt.columns.video.SentenceItem info, String path) {
        this.outer = outer;
        this.info = info;
        this.path = path;
     }

    @Override
    public final void run() {
        com.brineria.xgntbkt.columns.video.RecordClickListener holder = this.outer;
        com.brineria.xgntbkt.columns.video.SentenceItem info = this.info;
        String path = this.path;
        // Same steps as PlaybackStarter, but this sets recordState rather than playState to 3.
        holder.owner.recordState = 3;
        if (info.scoreFlag > 0) {
            holder.owner.scoreProgress.setVisibility(View.VISIBLE);
            holder.owner.scoreText.setText("");
        }
        // reset() puts the player back in the idle state that setDataSource() requires, so it can
        // be reused for each recording.
        holder.owner.audioPlayer.reset();
        try {
            holder.owner.audioPlayer.setDataSource(path);
            holder.owner.audioPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        holder.owner.audioPlayer.start();
        holder.owner.playRecordText.setText("点击停止");
        holder.owner.playRecordIcon.setImageLevel(0);
    }
}
