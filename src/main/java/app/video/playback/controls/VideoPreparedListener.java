/*
 * Starts the film once the player is prepared: it passes the video size to the view, starts
 * playback, resumes from any saved position and schedules the controls to hide after five seconds.
 * It also shows the total time and starts a timer that sends message 1 to the activity's handler
 * every second.
 */
package app.video.playback.controls;

import android.media.MediaPlayer;

import com.brineria.xgntbkt.columns.video.FilmPlayOnActivity;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPreparedListener implements MediaPlayer.OnPreparedListener
{
    public final FilmPlayOnActivity activity;


    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.videoView.setVideoWidth(mp.getVideoWidth());
        activity.videoView.setVideoHeight(mp.getVideoHeight());
        activity.videoView.start();

        int savedPosition = activity.savedPosition;
        if (savedPosition != 0) {
            activity.videoView.seekTo(savedPosition);
        }

        // Removing first keeps only one hide task pending.
        activity.handler.removeCallbacks(activity.hideControlsTask);
        activity.handler.postDelayed(activity.hideControlsTask, 5000L);

        activity.totalTimeText.setText(activity.formatTime(activity.videoView.getDuration()));
        activity.progressTimer = new Timer();
        activity.progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.handler.sendEmptyMessage(1);
            }
        }, 0L, 1000L);
    }

    public VideoPreparedListener(FilmPlayOnActivity activity)
    {
        this.activity = activity;
    }
}
