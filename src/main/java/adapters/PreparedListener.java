package adapters;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.xgntbkt.columns.letter.LetterInduction;
import com.brineria.xgntbkt.columns.pindu.PDMain;

/** A letter video is ready (1: LetterInduction, 29: PDMain): the loading bar goes. */
public class PreparedListener implements MediaPlayer.OnPreparedListener {
    private final int id;
    private final Object page;

    public PreparedListener(int id, Object page) {
        this.id = id;
        this.page = page;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (page instanceof LetterInduction) {
            ((LetterInduction) page).progressBar.setVisibility(View.GONE);
        } else if (page instanceof PDMain) {
            ((PDMain) page).loadingBar.setVisibility(View.GONE);
        }
    }
}
