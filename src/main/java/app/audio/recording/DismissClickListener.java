package app.audio.recording;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
    public final ImageDialog dialogHost;

    public DismissClickListener(ImageDialog dialogHost) {
        this.dialogHost = dialogHost;
    }

    @Override
    public void onClick(View view) {
        // There is no null check, so dialogHost.dialog must already exist.
        dialogHost.dialog.dismiss();
    }
}
