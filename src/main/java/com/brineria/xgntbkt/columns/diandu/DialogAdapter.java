/*
 * Inflates every row afresh from item_dialog, ignoring convertView, and maps a list position to
 * its on-screen child through DianduMain's contentList.
 */
package com.brineria.xgntbkt.columns.diandu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brineria.xgntbkt.R;

import java.util.ArrayList;

import adapters.RowAdapter;

/** The dialog bubbles of DianduMain: the book's sentences on the left, the learner's on the right. */
public class DialogAdapter extends RowAdapter {
    private final DianduMain page;

    public DialogAdapter(DianduMain page, Context context, ArrayList items) {
        super(context, items);
        this.page = page;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogItem item = (DialogItem) items.get(position);
        View row = inflater.inflate(R.layout.item_dialog, parent, false);
        // Side 0 shows the user card and the right icon; any other side shows the system card and
        // the left icon. INVISIBLE keeps the hidden icon's space in the layout.
        boolean user = item.speakerSide == 0;
        row.findViewById(R.id.cvUser).setVisibility(user ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.cvSystem).setVisibility(user ? View.GONE : View.VISIBLE);
        row.findViewById(R.id.ivSpeakRight).setVisibility(user ? View.VISIBLE : View.INVISIBLE);
        row.findViewById(R.id.ivSpeakLeft).setVisibility(user ? View.INVISIBLE : View.VISIBLE);
        ((TextView) row.findViewById(user ? R.id.tvUserText : R.id.tvSystemText)).setText(item.speaker + ": " + item.text);
        return row;
    }

    /** The row of that position while it is on screen, else null. */
    public View getViewForPosition(int position) {
        ListView list = page.contentList;
        // A ListView's children are only its visible rows, so the child index is the position
        // minus the first visible one: position 12 with row 10 first gives child 2.
        int first = list.getFirstVisiblePosition();
        if (position < first || position > list.getLastVisiblePosition()) return null;
        return list.getChildAt(position - first);
    }
}
