package com.brineria.xgntbkt;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Host support: Robolectric's MediaPlayer has no playback parameters (its native getter answers
 * null); the player keeps the ones last set, normal speed before any.
 */
@Implements(MediaPlayer.class)
public class PlaybackParamsShadow extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1f).setPitch(1f);

    @Implementation(minSdk = 23)
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation(minSdk = 23)
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }
}
