package app.video.playback.controls;

import android.view.View;
import android.widget.ImageView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.video.videoMain;
import com.brineria.xgntbkt.utilitis.CustomVideoView;

/**
 * Same stepping as SongNextSeekClickListener, for a videoMain.
 */
public final class VideoNextSeekClickListener implements View.OnClickListener
{
    public final videoMain main;


    @Override
    public final void onClick(View v) {
        videoMain v2 = this.main;
        // In sentence mode moves one sentence ahead and stops at the last; otherwise seeks ahead a
        // twentieth of duration.
        if ((v2.sentenceCount > 0) && (v2.listMode != 1))
        {
            videoMain vm = this.main;
            int i = vm.selectedIndex;
            int j = vm.trackList.getCount();
            if (i + 1 < j)
            {
                videoMain vm2 = this.main;
                i = vm2.selectedIndex;
                vm2.playSentence(i + 1);
            }
        }
        else
        {
            videoMain vm = this.main;
            int i = vm.videoView.getCurrentPosition();
            ImageView imageView = vm.playButton;
            int int0 = R.drawable.ic_pause;
            imageView.setImageResource(int0);
            Integer playStateInter = 0;
            vm.playButton.setTag(playStateInter);
            CustomVideoView csv = vm.videoView;
            // A duration of 95000 gives a 4750 ms step; integer division drops any remainder.
            int i1 = csv.duration / 20;
            i += i1;
            csv.seekTo(i);
        }
    }

    public VideoNextSeekClickListener(videoMain main)
    {
        this.main = main;
    }
}
