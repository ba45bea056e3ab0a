/*
 * Click handler that moves the textbook page back by one item, in the same order as the forward
 * handler: scroll, stop playback, show the segment, redraw.
 */
package app.word.dialog;

import android.view.View;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.textbook.textbookMain;

//跳转到上一条
public final class PrevClickListener implements View.OnClickListener {
    public final textbookMain activity;

    public PrevClickListener(textbookMain textbookMain) {
        this.activity = textbookMain;
    }

    @Override
    public void onClick(View v) {
        // Ignored on the first item, where index 0 minus 1 is negative.
        if (activity.currentIndex - 1 >= 0) {
            activity.listView.setSelectionFromTop(activity.currentIndex - 1, (int) (MainApp.screenHeight * 0.3));
            activity.stopPlayback();
            activity.showSegment(activity.currentIndex - 1);
            activity.adapter.notifyDataSetInvalidated();
        }
    }
}
