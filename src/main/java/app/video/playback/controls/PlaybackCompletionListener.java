/*
 * Handles the end of playback in FilmPlayOnActivity by returning the play button, time label and
 * seek bar to their start values and then closing the activity.
 */
package app.video.playback.controls;

import android.media.MediaPlayer;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.video.FilmPlayOnActivity;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {


    public final FilmPlayOnActivity activity;

    public PlaybackCompletionListener(FilmPlayOnActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.playButton.setImageResource(R.drawable.video_btn_down);
        activity.playTimeText.setText("00:00");
        activity.seekBar.setProgress(0);
        // The controls are reset before finish(), so they read as stopped while the activity
        // closes.
        activity.finish();
    }
}
