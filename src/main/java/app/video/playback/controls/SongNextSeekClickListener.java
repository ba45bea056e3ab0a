/*
 * Click handler for the song screen's forward button: with sentences loaded and listMode not 1 it
 * plays the next sentence, otherwise it skips the video ahead by a twentieth of its duration.
 */
package app.video.playback.controls;

import android.view.View;
import android.widget.ImageView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.video.songMain;
import com.brineria.xgntbkt.utilitis.CustomVideoView;

public final class SongNextSeekClickListener implements View.OnClickListener
{
    public final songMain main;


    @Override
    public final void onClick(View v) {
        songMain s = this.main;
        if ((s.sentenceCount > 0) && (s.listMode != 1))
        {
            int i = s.currentIndex;
            int j = s.trackList.getCount();
            // At the last row of trackList nothing happens.
            if (i + 1 < j)
            {
                i = s.currentIndex;
                s.playSentence(i + 1);
            }
        }
        else
        {
            int i = s.videoView.getCurrentPosition();
            ImageView imageView = s.playButton;
            int int0 = R.drawable.ic_pause;
            imageView.setImageResource(int0);
            Integer playStateInter = 0;
            s.playButton.setTag(playStateInter);
            CustomVideoView csv = s.videoView;
            // A 60000 ms duration gives a 3000 ms step; the pause icon and tag 0 are set before
            // the seek.
            int i1 = csv.duration / 20;
            i += i1;
            csv.seekTo(i);
        }
    }

    public SongNextSeekClickListener(songMain main)
    {
        this.main = main;
    }
}
