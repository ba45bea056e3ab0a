package com.brineria.xgntbkt.columns.ganhuo;

import android.media.MediaPlayer;

/** PhoneticMain's sound failed: taken as handled, so no completion follows. */
public class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    private final int id;

    public PlaybackErrorListener(int id) {
        this.id = id;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return true;
    }
}
