/*
 * When a video finishes, swaps back to the still view, unless the dictionary is paused.
 */
package app.dictionary.listener;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.xgntbkt.columns.Dictionary;

public final class CompletionViewListener implements MediaPlayer.OnCompletionListener {
    public final Dictionary dictionary;

    public CompletionViewListener(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        if (!dictionary.paused) {
            // The word image and play button come back and the video view is hidden, which
            // reverses what PlayClickListener does.
            dictionary.wordImage.setVisibility(View.VISIBLE);
            dictionary.videoView.setVisibility(View.GONE);
            dictionary.playVideoView.setVisibility(View.VISIBLE);
        }
    }
}
