/*
 * Applies the settings dialog's result to the video screen: the settings icon always goes back to
 * gray, and a nonzero state copies the audio, sync and completion choices into videoMain. A
 * changed showTextMode is written to each sentence's type field and the adapter redraws.
 */
package app.video.playback.controls;

import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.video.videoMain;

public final class VideoSettingsCallback implements SettingsDialog.SettingsListener
{
    public final Button button;
    public final videoMain video;

    @Override
    public final void onSettingsSaved(int state, int textMode, boolean audio, boolean sync, int done)
    {
        videoMain v = this.video;
        Button btn = this.button;
        Drawable icon = v.getResources().getDrawable(R.drawable.ic_settings_gray);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        if (state != 0)
        {
            v.originalSound = audio;
            v.onCompleteMode = done;
            v.readContinue = sync;
            if (textMode != v.showTextMode)
            {
                v.showTextMode = textMode;
                // The loop runs up to sentenceCount, so sentences must hold at least that many
                // items.
                for (int j = 0; j < v.sentenceCount; j++)
                    v.sentences.get(j).type = v.showTextMode;
                v.sentenceAdapter.notifyDataSetChanged();
            }
        }
    }

    public VideoSettingsCallback(videoMain video, Button button)
    {
        this.video = video;
        this.button = button;
    }
}
