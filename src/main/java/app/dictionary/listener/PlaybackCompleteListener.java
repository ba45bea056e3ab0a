/*
 * When audio playback finishes, resets the dictionary's playing animation to its first frame and
 * stops it, unless the dictionary is paused. It reaches the dictionary through the audio click
 * listener.
 */
package app.dictionary.listener;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

import com.brineria.xgntbkt.columns.Dictionary;

public final class PlaybackCompleteListener implements MediaPlayer.OnCompletionListener {
    public final Dictionary.AudioClickListener audioClickListener;
    public PlaybackCompleteListener(Dictionary.AudioClickListener audioClickListener){
        this.audioClickListener = audioClickListener;
    }
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        if(!audioClickListener.dictionary.paused) {
            AnimationDrawable playingAnimation = audioClickListener.dictionary.playingAnimation;
            // The animation can be null, so it is checked before use; selecting frame 0 before
            // stopping leaves the icon showing its first frame.
            if (playingAnimation != null) {
                playingAnimation.selectDrawable(0);
                audioClickListener.dictionary.playingAnimation.stop();
            }
        }
    }
}
