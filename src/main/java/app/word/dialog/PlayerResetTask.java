package app.word.dialog;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.textbook.TextbookMainRef;

import java.io.IOException;

/**
 * Stops any current playback and loads path into the shared player, then returns the play controls
 * to their start state.
 */
public final class PlayerResetTask implements Runnable {
    public final TextbookMainRef holder;
    public final String path;
    public PlayerResetTask(TextbookMainRef holder, String path) {
        this.holder = holder;
        this.path = path;
    }

    @Override
    public final void run() {
        holder.outer.playbackActive = false;
        holder.outer.playState = 3;
        if(holder.outer.hintEnabled) {
            holder.outer.hintView.setVisibility(View.VISIBLE);
            holder.outer.hintText.setText("");
        }

        if (holder.outer.player.isPlaying()) {
            holder.outer.player.pause();
            holder.outer.playButton.setImageResource(R.drawable.ic_bottom_play);
        }

        // Reset comes before setDataSource, because a player that already has a source rejects a
        // new one.
        holder.outer.player.reset();
        try {
            // currentPath is updated before loading, so it names the new path even when loading
            // fails.
            holder.outer.currentPath = path;
            holder.outer.player.setDataSource(path);
            holder.outer.player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        long zero = holder.outer.toMillis(0, 0);
        holder.outer.updateProgress(zero);
        holder.outer.speakerIcon.setImageLevel(0);
        holder.outer.currentIcon = holder.outer.speakerIcon;
    }

}
