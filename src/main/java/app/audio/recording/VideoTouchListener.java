package app.audio.recording;

import android.view.MotionEvent;
import android.view.View;

import com.brineria.xgntbkt.utilitis.CustomVideoView;

/**
 * A touch on the video pauses it while it plays and plays it otherwise.
 */
public class VideoTouchListener implements View.OnTouchListener {
    public final CustomVideoView videoView;

    public VideoTouchListener(CustomVideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        }
        return true;
    }
}
