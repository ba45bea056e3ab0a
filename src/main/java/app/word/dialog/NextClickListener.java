/*
 * Click handler that moves the textbook page forward by one item. It scrolls the list, stops any
 * playback, shows the new segment, then invalidates the adapter so the rows redraw.
 */
package app.word.dialog;

import android.view.View;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.textbook.textbookMain;

//跳转到下一条
public final class NextClickListener implements View.OnClickListener {
    public final textbookMain activity;

    public NextClickListener(textbookMain textbookMain) {
        this.activity = textbookMain;
    }

    @Override
    public void onClick(View v) {
        // On the last item nothing happens, because the next index would equal the size of the
        // unit list.
        if (activity.currentIndex + 1 < activity.activity.textbookUnits.size()) {
            // The new row is placed 30% of the screen height from the top, e.g. 600 px on a 2000
            // px screen.
            activity.listView.setSelectionFromTop(activity.currentIndex + 1, (int) (MainApp.screenHeight * 0.3));
            activity.stopPlayback();
            activity.showSegment(activity.currentIndex + 1);
            activity.adapter.notifyDataSetInvalidated();
        }
    }
}
