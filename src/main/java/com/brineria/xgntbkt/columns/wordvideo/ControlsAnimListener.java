/*
 * Finishes hiding the portrait player's controls: when a slide-out animation ends, the top or
 * bottom panel chosen by which is set to GONE.
 */
package com.brineria.xgntbkt.columns.wordvideo;

import android.view.View;
import android.view.animation.Animation;

/** FilmPlayPortrait: the top (0) or bottom (1) controls are gone once they have slid out. */
public class ControlsAnimListener implements Animation.AnimationListener {
    private final FilmPlayPortrait owner;
    private final int which;

    public ControlsAnimListener(FilmPlayPortrait owner, int which) {
        this.owner = owner;
        this.which = which;
    }

    /**
     * The panel is set to GONE rather than only moved off screen, so once hidden it takes no
     * layout space and receives no touches.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        (which == 0 ? owner.topLayout : owner.bottomLayout).setVisibility(View.GONE);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
