/*
 * Touch filter for videoMain that swallows every touch while recordState is nonzero and lets
 * touches through when it is zero.
 */
package app.video.playback.controls;

import android.view.MotionEvent;
import android.view.View;

import com.brineria.xgntbkt.columns.video.videoMain;

public final class BusyTouchBlocker implements View.OnTouchListener {
    final public videoMain activity;

    public BusyTouchBlocker(videoMain activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        videoMain holder = this.activity;
        boolean result;
        // Returning true marks the event consumed, so the touched view's own touch handling does
        // not run.
        if (holder.recordState != 0) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
