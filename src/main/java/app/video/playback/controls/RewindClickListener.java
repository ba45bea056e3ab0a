/*
 * Rewind button handler for videoMain. With sentences loaded and listMode not 1, it replays the
 * previous sentence; otherwise it seeks the video back by a twentieth of its duration.
 */
package app.video.playback.controls;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.video.videoMain;

/**
 * 回退点击监听类
 */
public final class RewindClickListener implements View.OnClickListener {

    final public videoMain activity;

     public RewindClickListener(videoMain activity) {
        this.activity = activity;
     }

    @Override
    public final void onClick(View view) {
        videoMain parent = this.activity;
        if (parent.sentenceCount > 0 && parent.listMode != 1) {
            int index = parent.selectedIndex;
            // At the first sentence (index 0) the click does nothing.
            if (index - 1 >= 0)
                parent.playSentence(index - 1);
        } else {
            int timeRaw = parent.videoView.getCurrentPosition();
            parent.playButton.setImageResource(R.drawable.ic_pause);
            parent.playButton.setTag(0);
            // For a 60000 ms video at position 10000, the step is 3000 and the seek goes to 7000.
            parent.videoView.seekTo(timeRaw - parent.videoView.duration / 20);
        }
    }
}
