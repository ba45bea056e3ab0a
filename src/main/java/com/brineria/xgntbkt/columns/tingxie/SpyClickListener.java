/*
 * Toggles the answer line of an online dictation page between what the user typed and the current
 * item's answer, with the button text naming the next action. typed and peekedItem keep the saved
 * text, and the item it belongs to, between the two taps.
 */
package com.brineria.xgntbkt.columns.tingxie;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** "偷看" on the online dictation pages: shows the answer in the answer line until tapped again. */
public class SpyClickListener implements View.OnClickListener {
    private final Object page;
    private final Button button;
    private CharSequence typed;
    private Object peekedItem;

    public SpyClickListener(Object page, Button button) {
        this.page = page;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        boolean words = page instanceof DtWordOnline;
        TextView answerView = words ? ((DtWordOnline) page).wordText : ((DtTextOnline) page).wordDisplay;
        Object item = words ? ((DtWordOnline) page).currentItem : ((DtTextOnline) page).currentItem;
        // A non-null saved text means the answer is showing. The text is put back only if the same
        // item is still current, so a peek left open while playback moves on does not overwrite
        // the new item's line.
        if (typed != null) {
            if (item == peekedItem) answerView.setText(typed);
            typed = null;
            peekedItem = null;
            button.setText("偷看");
            return;
        }
        String answer = words
                ? (((DtWordOnline) page).currentItem == null ? null : ((DtWordOnline) page).currentItem.word)
                : (((DtTextOnline) page).currentItem == null ? null : ((DtTextOnline) page).currentItem.text);
        if (answer == null) return;
        typed = answerView.getText();
        peekedItem = item;
        answerView.setText(answer);
        button.setText("返回");
    }
}
