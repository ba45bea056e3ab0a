package helpers;

import android.media.MediaPlayer;

import com.brineria.xgntbkt.columns.letter.LetterMain;

/** LetterMain: the word's sound (1) starts once ready; the videos (0 word, 2 brush) wait for their play icon. */
public class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    private final LetterMain page;
    private final int kind;

    public MediaPreparedListener(LetterMain page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (kind == 1) {
            mp.start();
            LetterMain.rotateWordImage(page);
        }
    }
}
