/*
 * Treats a MediaPlayer error like a finished playback. Unless the dictionary is paused, the
 * playing animation is set back to frame 0 and stopped.
 */
package app.dictionary.listener;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

import com.brineria.xgntbkt.columns.Dictionary;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final Dictionary.AudioClickListener audioClickListener;
public PlaybackErrorListener(Dictionary.AudioClickListener audioClickListener){
    this.audioClickListener = audioClickListener;
}
    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        if(!audioClickListener.dictionary.paused) {
            AnimationDrawable playingAnimation = audioClickListener.dictionary.playingAnimation;
            if (playingAnimation != null) {
                playingAnimation.selectDrawable(0);
                audioClickListener.dictionary.playingAnimation.stop();
            }
        }
        // Returning false reports the error as unhandled, which makes MediaPlayer also call its
        // completion listener if one is set.
        return false;
    }
}
