/*
 * Hides the letter page's brush-video play icon and starts that video; nothing in this class shows
 * the icon again.
 */
package helpers;

import android.view.View;

import com.brineria.xgntbkt.columns.letter.LetterMain;

/** LetterMain: plays the brush (letter writing) video. */
public class PlayBrushVideoListener implements View.OnClickListener {
    private final LetterMain page;

    public PlayBrushVideoListener(LetterMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.playBrushVideoView.setVisibility(View.GONE);
        page.brushVideoView.start();
    }
}
