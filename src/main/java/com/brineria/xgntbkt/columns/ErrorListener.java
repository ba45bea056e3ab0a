package com.brineria.xgntbkt.columns;

import android.media.MediaPlayer;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.phonetic.PhoneticFollow;

/**
 * A page's player failed (12: PhoneticFollow, 5-8: dictation, 2: point-reading): the error is
 * taken as handled, so no completion follows; PhoneticFollow puts its play icon back.
 */
public class ErrorListener implements MediaPlayer.OnErrorListener {
    private final int id;
    private final Object page;

    public ErrorListener(int id, Object page) {
        this.id = id;
        this.page = page;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (page instanceof PhoneticFollow && ((PhoneticFollow) page).currentPlayView != null) {
            PhoneticFollow follow = (PhoneticFollow) page;
            follow.currentPlayView.setImageResource(follow.currentPlayView.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
            follow.currentPlayView = null;
        }
        return true;
    }
}
