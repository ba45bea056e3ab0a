/*
 * Replays the word's sound when the picture is tapped by clicking whichever of the two audio views
 * is enabled, the first one taking precedence; with neither enabled, nothing plays.
 */
package helpers;

import android.view.View;

import com.brineria.xgntbkt.columns.letter.LetterMain;

/** LetterMain: tapping the picture says the word again. */
public class WordImageClickListener implements View.OnClickListener {
    private final LetterMain page;

    public WordImageClickListener(LetterMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        if (page.audio0View.isEnabled()) {
            new LetterItem(page).onClick(page.audio0View);
        } else if (page.audio1View.isEnabled()) {
            new LetterItem(page).onClick(page.audio1View);
        }
    }
}
