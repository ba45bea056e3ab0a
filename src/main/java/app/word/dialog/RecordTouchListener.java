/*
 * Touch listener that consumes every touch on its view while the page's playState is 1, so the
 * view's own handling does not run; in any other state, touches pass through.
 */
package app.word.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.brineria.xgntbkt.columns.textbook.textbookMain;

//录音触摸事件监听器，状态为 1 时拦截触摸
public final class RecordTouchListener implements View.OnTouchListener {
    public final textbookMain activity;

    public RecordTouchListener(textbookMain textbookMain) {
        this.activity = textbookMain;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.playState == 1) {
            return true;
        } else {
            return false;
        }

    }
}
