/*
 * MediaPlayer info listener that hides the dictionary's word image once video frames start
 * rendering, so the image no longer covers the video; while the dictionary is paused it does
 * nothing.
 */
package app.dictionary.listener;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.xgntbkt.columns.Dictionary;

public final class BufferingInfoListener implements MediaPlayer.OnInfoListener {
        public final Dictionary dictionary;

        public BufferingInfoListener(Dictionary dictionary) {
            this.dictionary = dictionary;
        }

        @Override
        public final boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (!dictionary.paused) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    dictionary.wordImage.setVisibility(View.GONE);
                    // True marks only the render-start event as handled; every other event, and
                    // every event while paused, returns false.
                    return true;
                }
            }
            return false;
        }
    }
