/*
 * Click handler for the song screen's back button, mirroring the forward one: in sentence mode it
 * plays the previous sentence and does nothing at the first, otherwise it rewinds by a twentieth
 * of the video's duration.
 */
package app.video.playback.controls;

import android.view.View;
import android.widget.ImageView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.video.songMain;
import com.brineria.xgntbkt.utilitis.CustomVideoView;

public final class SongPrevSeekClickListener implements View.OnClickListener
{
    public final songMain main;


    @Override
    public final void onClick(View v) {
        songMain s = this.main;
        if ((s.sentenceCount > 0) && (s.listMode != 1))
        {
            int i = s.currentIndex;
            if (i - 1 >= 0)
            {
                s.playSentence(i - 1);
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
            int i1 = csv.duration / 20;
            // Near the start the target can fall below zero, for example position 1000 with a 3000
            // step gives -2000, and it is passed to seekTo as is.
            i -= i1;
            csv.seekTo(i);
        }
    }

    public SongPrevSeekClickListener(songMain main)
    {
        this.main = main;
    }
}
