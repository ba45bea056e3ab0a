/*
 * Ties the portrait player's slider to the video: user drags seek by percentage, and the controls'
 * auto-hide timer is held off during a drag.
 */
package com.brineria.xgntbkt.columns.ganhuo;

import android.widget.SeekBar;

import com.brineria.xgntbkt.columns.wordvideo.FilmPlayPortrait;

/** FilmPlayPortrait's slider: dragging it moves the video; the controls stay while it is held. */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {
    private final int id;
    private final FilmPlayPortrait owner;

    public SeekListener(int id, FilmPlayPortrait owner) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress is a percentage, so with a 120000 ms video progress 25 seeks to 30000 ms.
            // Changes made by code are skipped.
            owner.videoView.seekTo(owner.videoView.getDuration() * progress / 100);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        owner.uiHandler.removeCallbacks(owner.hideControlsTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Restarts the hide countdown, so the controls vanish five seconds after release.
        owner.uiHandler.postDelayed(owner.hideControlsTask, 5000L);
    }
}
