package helpers;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.xgntbkt.columns.letter.LetterMain;

/** LetterMain: the sound (1) ended, its icons go back to level 1; a video (0 word, 2 brush) ended, its play icon returns. */
public class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    private final LetterMain page;
    private final int kind;

    public MediaCompletionListener(LetterMain page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (kind == 1) {
            if (page.audio0View.isEnabled()) page.audio0View.setImageLevel(1);
            if (page.audio1View.isEnabled()) page.audio1View.setImageLevel(1);
        } else {
            (kind == 0 ? page.playWordVideoView : page.playBrushVideoView).setVisibility(View.VISIBLE);
        }
    }
}
