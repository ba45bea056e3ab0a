/*
 * Receives the settings dialog's result for the song screen: it always restores the gray settings
 * icon, and when state is nonzero it copies the audio, sync and completion choices onto songMain.
 * A changed text mode is written to each sentence before the adapter is told to redraw.
 */
package app.video.playback.controls;

import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.video.songMain;

public final class SongSettingsCallback implements SettingsDialog.SettingsListener
{
    public final Button button;
    public final songMain song;

    @Override
    public final void onSettingsSaved(int state, int textMode, boolean audio, boolean sync, int done)
    {
        songMain s = this.song;
        Button btn = this.button;
        Drawable icon = s.getResources().getDrawable(R.drawable.ic_settings_gray);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        // A state of 0 keeps every setting unchanged; only the icon is reset.
        if (state != 0)
        {
            s.originalSound = audio;
            s.onCompleteMode = done;
            s.readContinue = sync;
            if (textMode != s.textMode)
            {
                s.textMode = textMode;
                for (int j = 0; j < s.sentenceCount; j++)
                    s.sentences.get(j).textMode = s.textMode;
                s.sentenceAdapter.notifyDataSetChanged();
            }
        }
    }

    public SongSettingsCallback(songMain song, Button button)
    {
        this.song = song;
        this.button = button;
    }
}
