package helpers;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.xgntbkt.columns.letter.LetterMain;

/** LetterMain: a video that cannot play (0 brush, 1 word) loses its play icon; the error counts as handled. */
public class MediaErrorListener implements MediaPlayer.OnErrorListener {
    private final LetterMain page;
    private final int kind;

    public MediaErrorListener(LetterMain page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        (kind == 0 ? page.playBrushVideoView : page.playWordVideoView).setVisibility(View.GONE);
        return true;
    }
}
