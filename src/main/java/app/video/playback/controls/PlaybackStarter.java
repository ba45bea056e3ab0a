/*
 * Runnable that RecordConvertTask posts to the UI thread to play the converted WAV through
 * songMain's audioPlayer. It sets playState to 3 and switches the record label and icon to the
 * stop state. When scoreFlag is above zero, it also shows the score progress with blank text.
 */
package app.video.playback.controls;

import android.view.View;

import com.brineria.xgntbkt.columns.video.songMain;

import java.io.IOException;

/**
 * 在界面线程开始播放转换好的录音
 */
public final class PlaybackStarter implements Runnable {
   final public songMain.RecordClickListener holder;
   final public songMain.SentenceItem info;
   final public String path;

     public PlaybackStarter(songMain.RecordClickListener holder, songMain.SentenceItem info, String path) {
        this.holder = holder;
        this.info = info;
        this.path = path;
     }

    @Override
    public final void run() {
        songMain.RecordClickListener outer = holder;
        songMain.SentenceItem info = this.info;
        String path = this.path;
        outer.owner.playState = 3;
        if (info.scoreFlag > 0) {
            outer.owner.scoreProgress.setVisibility(View.VISIBLE);
            outer.owner.scoreText.setText("");
        }
        // MediaPlayer takes a new data source only from its idle state, so reset() must come
        // first.
        outer.owner.audioPlayer.reset();
        try {
            outer.owner.audioPlayer.setDataSource(path);
            outer.owner.audioPlayer.prepare();
        } catch (IOException e) {
            // The exception is only printed; start() and the label updates below still run.
            e.printStackTrace();
        }
        outer.owner.audioPlayer.start();
        outer.owner.playRecordText.setText("点击停止");
        outer.owner.playRecordIcon.setImageLevel(0);
    }
}
