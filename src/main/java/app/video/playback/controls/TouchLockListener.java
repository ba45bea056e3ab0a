/*
 * Touch filter for the song screen that consumes every touch while playState is nonzero, so the
 * view itself gets no touches then; at 0 touches pass through.
 */
package app.video.playback.controls;

import android.view.MotionEvent;
import android.view.View;

import com.brineria.xgntbkt.columns.video.songMain;

public final class TouchLockListener implements View.OnTouchListener
{
    public final songMain main;

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int playState = this.main.playState;
        return playState != 0;
    }

    public TouchLockListener(songMain main)
    {
        this.main = main;
    }
}
