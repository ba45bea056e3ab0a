/*
 * Opens the video settings dialog from a button in videoMain. The button's top drawable is first
 * swapped to the disabled settings icon. A SettingsDialog is then built from the activity's
 * current text mode, sound choice, continue flag and completion mode, with a VideoSettingsCallback
 * that also receives the button.
 */
package app.video.playback.controls;

import android.view.View;
import android.widget.Button;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.video.videoMain;

public final class SettingsButtonListener implements View.OnClickListener {

    final public videoMain videoActivity;
    final public Button button;


     public SettingsButtonListener(videoMain videoActivity, Button button) {
        this.videoActivity = videoActivity;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        videoMain outer = videoActivity;
        Button button = this.button;
        button.setCompoundDrawablesWithIntrinsicBounds(null, outer.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        SettingsDialog dialog = new SettingsDialog(outer.activity, new VideoSettingsCallback(outer, button),
                outer.showTextMode, outer.originalSound,
                outer.readContinue, outer.onCompleteMode);
        dialog.show();
    }
}
