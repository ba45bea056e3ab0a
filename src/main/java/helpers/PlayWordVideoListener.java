/*
 * Does the same as the brush button, but for the word video: it hides the word video's play icon
 * on the letter page and starts the word video.
 */
package helpers;

import android.view.View;

import com.brineria.xgntbkt.columns.letter.LetterMain;

/** LetterMain: plays the word video. */
public class PlayWordVideoListener implements View.OnClickListener {
    private final LetterMain page;

    public PlayWordVideoListener(LetterMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.playWordVideoView.setVisibility(View.GONE);
        page.wordVideoView.start();
    }
}
