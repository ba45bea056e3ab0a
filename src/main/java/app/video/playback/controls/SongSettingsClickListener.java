/*
 * Opens the song screen's settings dialog: it switches the button to the disabled icon, then
 * builds a SettingsDialog seeded with the current text mode, original-sound, continue-reading and
 * completion values. The paired SongSettingsCallback, given the same button, sets the gray icon
 * back when the dialog reports.
 */
package app.video.playback.controls;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.video.songMain;

public final class SongSettingsClickListener implements View.OnClickListener
{
    public final Button button;
    public final songMain song;

    @Override
    public final void onClick(View v)
    {
        songMain s = this.song;
        Button btn = this.button;
        Drawable icon = s.getResources().getDrawable(R.drawable.ic_settings_dis);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        // The current values are read here so the dialog opens showing them.
        int textMode = s.textMode;
        boolean audio = s.originalSound;
        boolean sync = s.readContinue;
        int done = s.onCompleteMode;
        SongSettingsCallback cb = new SongSettingsCallback(s, btn);
        SettingsDialog dlg = new SettingsDialog(s.activity, cb, textMode, audio, sync, done);
        dlg.show();
    }

    public SongSettingsClickListener(songMain song, Button button)
    {
        this.song = song;
        this.button = button;
    }
}
