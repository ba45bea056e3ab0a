/*
 * Restarts the portrait player's countdown to hide its controls, posting the hide task to run five
 * seconds from now.
 */
package com.brineria.xgntbkt.columns.wordvideo;

import android.view.View;

/** FilmPlayPortrait, once laid out: the controls hide after five seconds. */
public class DecorPostRunnable implements Runnable {
    private final FilmPlayPortrait owner;
    private final View content;
    private final int kind;

    public DecorPostRunnable(FilmPlayPortrait owner, View content, int kind) {
        this.owner = owner;
        this.content = content;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Removing the pending task first keeps a single hide queued, so repeated runs push the
        // deadline back instead of stacking hides.
        owner.uiHandler.removeCallbacks(owner.hideControlsTask);
        owner.uiHandler.postDelayed(owner.hideControlsTask, 5000L);
    }
}
