package app.notes.listener;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;

/**
 * Click handler that opens the note unit screen; clicks are ignored while the host shows its waiting
 * popup.
 */
public class NoteUnitOpenListener implements View.OnClickListener {
	public final noteMain noteMainHost;
    public NoteUnitOpenListener(noteMain host) {
        this.noteMainHost = host;
    }
    @Override
    public void onClick(View v) {
        // Returning here means navigation never starts while the waiting popup is up.
        if (noteMainHost.popup != null) return;
        noteMainHost.activity.playClickSound();
        noteMainHost.activity.navController.navigate(R.id.id_noteunit, null, null);
    }
}
