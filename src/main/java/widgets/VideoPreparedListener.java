package widgets;

import android.media.MediaPlayer;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.wordvideo.FilmPlayPortrait;

/**
 * FilmPlayPortrait's video is ready: it plays from the position it came with and shows its length;
 * while the player is open the time and the slider follow the video every half second.
 */
public class VideoPreparedListener implements MediaPlayer.OnPreparedListener, Runnable {
    private final int id;
    private final FilmPlayPortrait owner;

    public VideoPreparedListener(int id, FilmPlayPortrait owner) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        owner.totalTimeView.setText(FilmPlayPortrait.formatTime(mp.getDuration()));
        if (owner.resumeTime > 0) {
            owner.videoView.seekTo(owner.resumeTime);
        }
        owner.videoView.start();
        owner.playButton.setImageResource(R.drawable.video_btn_on);
        owner.uiHandler.removeCallbacks(this);
        owner.uiHandler.post(this);
    }

    @Override
    public void run() {
        int duration = owner.videoView.getDuration();
        int position = owner.videoView.getCurrentPosition();
        owner.playTimeView.setText(FilmPlayPortrait.formatTime(position));
        if (duration > 0) {
            owner.seekBar.setProgress(position * 100 / duration);
        }
        owner.seekBar.setSecondaryProgress(owner.videoView.getBufferPercentage());
        owner.uiHandler.postDelayed(this, 500);
    }
}
