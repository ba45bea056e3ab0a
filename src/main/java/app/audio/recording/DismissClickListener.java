/*
 * Click listener that dismisses the dialog held in the given DialogHost, whichever view was
 * clicked.
 */
package app.audio.recording;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
    public final DialogHost dialogHost;

    public DismissClickListener(DialogHost dialogHost) {
        this.dialogHost = dialogHost;
    }

    @Override
    public void onClick(View view) {
        dialogHost.dialog.dismiss();
    }
}
