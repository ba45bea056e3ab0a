/*
 * Click handler that starts the dictionary's video. It hides the play button and word image, shows
 * the video view and starts playback.
 */
package app.dictionary.listener;

import android.view.View;

import com.brineria.xgntbkt.columns.Dictionary;

public final class PlayClickListener implements View.OnClickListener {
    public final Dictionary dictionary;

    public PlayClickListener(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public final void onClick(View v) {
        dictionary.playVideoView.setVisibility(View.GONE);
        dictionary.wordImage.setVisibility(View.GONE);
        dictionary.videoView.setVisibility(View.VISIBLE);
        dictionary.videoView.start();
    }
}
