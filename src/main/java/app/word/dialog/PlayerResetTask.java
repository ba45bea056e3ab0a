package app.word.dialog;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.textbook.textbookMain;

import java.io.IOException;

/**
 * Stops any current playback and loads the new recording at path into the page's player, then
 * plays it back whole (playState 3). While a score is awaited its progress indicator shows.
 */
public final class PlayerResetTask implements Runnable {
    public final textbookMain.RecordClickListener holder;
    public final String path;
    public PlayerResetTask(textbookMain.RecordClickListener holder, String path) {
        this.holder = holder;
        this.path = path;
    }

    @Override
    public final void run() {
        holder.textbook.hasPlayed = false;
        holder.textbook.playState = 3;
        if(holder.textbook.isScored) {
            holder.textbook.scoreProgress.setVisibility(View.VISIBLE);
            holder.textbook.scoreText.setText("");
        }

        if (holder.textbook.mediaPlayer.isPlaying()) {
            holder.textbook.mediaPlayer.pause();
            holder.textbook.playButton.setImageResource(R.drawable.ic_bottom_play);
        }

        // Reset comes before setDataSource, because a player that already has a source rejects a
        // new one.
        holder.textbook.mediaPlayer.reset();
        try {
            // currentAudioPath is updated before loading, so it names the new path even when
            // loading fails.
            holder.textbook.currentAudioPath = path;
            holder.textbook.mediaPlayer.setDataSource(path);
            holder.textbook.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        long zero = holder.textbook.initSegment(0, 0);
        holder.textbook.startPlayback(zero);
        holder.textbook.playRecordIcon.setImageLevel(0);
        holder.textbook.playingView = holder.textbook.playRecordIcon;
    }

}
