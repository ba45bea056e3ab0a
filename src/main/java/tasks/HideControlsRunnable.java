/*
 * Hides the portrait player's controls when run, using the top bar's visibility to tell whether
 * they show, since toggling while they are hidden would show them instead.
 */
package tasks;

import android.view.View;

import com.brineria.xgntbkt.columns.wordvideo.FilmPlayPortrait;

/** FilmPlayPortrait: hides the controls when they are showing. */
public class HideControlsRunnable implements Runnable {
    private final int id;
    private final FilmPlayPortrait owner;

    public HideControlsRunnable(int id, FilmPlayPortrait owner) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.topLayout.getVisibility() == View.VISIBLE) {
            FilmPlayPortrait.toggleControls(owner);
        }
    }
}
