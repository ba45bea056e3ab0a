/*
 * Starts a prepared sound and sets its icon to a pause image, with the hf_iv view getting its own
 * drawable.
 */
package listeners;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.brineria.xgntbkt.R;

/** Starts a prepared sound and shows its icon as playing (kind 0: PhoneticFollow, 1: PhoneticMain). */
public class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    private final Object page;
    private final ImageView icon;
    private final int kind;

    public AudioPreparedListener(Object page, ImageView icon, int kind) {
        this.page = page;
        this.icon = icon;
        this.kind = kind;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (icon != null) {
            icon.setImageResource(icon.getId() == R.id.hf_iv ? R.drawable.ic_pausedd : R.drawable.ic_pause_accent);
        }
        // Only kind 0 records the icon as the follow page's playing view; the page must then be a
        // follow page, or the cast fails.
        if (kind == 0) {
            ((com.brineria.xgntbkt.columns.phonetic.PhoneticFollow) page).currentPlayView = icon;
        }
    }
}
