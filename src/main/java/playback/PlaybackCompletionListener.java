/*
 * Counterpart of the prepared listener: when a sound ends, its icon goes back to a play image,
 * with hf_iv again getting its own drawable.
 */
package playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.brineria.xgntbkt.R;

/** Puts a sound's icon back to "play" when it ends (8: PhoneticFollow, 9: PhoneticMain). */
public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    private final Object page;
    private final ImageView icon;
    private final int kind;

    public PlaybackCompletionListener(Object page, ImageView icon, int kind) {
        this.page = page;
        this.icon = icon;
        this.kind = kind;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (icon != null) {
            icon.setImageResource(icon.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
        }
        // Only kind 8 clears the follow page's playing view, undoing what kind 0 of the prepared
        // listener set; other kinds touch no page state.
        if (kind == 8) {
            ((com.brineria.xgntbkt.columns.phonetic.PhoneticFollow) page).currentPlayView = null;
        }
    }
}
