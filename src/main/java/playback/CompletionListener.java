package playback;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.diandu.DianduMain;
import com.brineria.xgntbkt.columns.letter.LetterInduction;
import com.brineria.xgntbkt.columns.phonetic.PhoneticYulan;
import com.brineria.xgntbkt.columns.pindu.PDMain;
import com.brineria.xgntbkt.columns.wordvideo.FilmPlayPortrait;

/**
 * The end of a page's player. 29: the phonetic intro shows its play icon again; 0 and PDMain: the
 * letter video's loading bar goes; 24: the portrait player rewinds its controls; 5: point-reading
 * pauses. The dictation pages (16-19) and PhoneticRead (28) go on with their countdown, not here.
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    private final int id;
    private final Object page;

    public CompletionListener(int id, Object page) {
        this.id = id;
        this.page = page;
    }

    public CompletionListener(Object page, int id) {
        this(id, page);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (page instanceof PhoneticYulan) {
            ((PhoneticYulan) page).playIcon.setVisibility(View.VISIBLE);
        } else if (page instanceof LetterInduction) {
            ((LetterInduction) page).progressBar.setVisibility(View.GONE);
        } else if (page instanceof PDMain) {
            ((PDMain) page).loadingBar.setVisibility(View.GONE);
        } else if (page instanceof FilmPlayPortrait) {
            FilmPlayPortrait player = (FilmPlayPortrait) page;
            player.playButton.setImageResource(R.drawable.video_btn_down);
            player.playTimeView.setText("00:00");
            player.seekBar.setProgress(0);
        } else if (page instanceof DianduMain) {
            DianduMain.resetToPlay((DianduMain) page);
        }
    }
}
