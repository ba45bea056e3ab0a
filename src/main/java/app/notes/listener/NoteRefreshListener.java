package app.notes.listener;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;

import java.util.HashMap;

public class NoteRefreshListener implements View.OnClickListener {
	public final noteMain noteMainHost;
    public NoteRefreshListener(noteMain host) {
        this.noteMainHost = host;
    }
    @Override
    public void onClick(View v) {
        // Ignored while the waiting popup is up.
        if (noteMainHost.popup != null) return;
        noteMainHost.activity.playClickSound();
        // Reopens the note list for the current noteUnitIndex entry; a null entry makes the click do
        // nothing beyond the sound.
        HashMap<String, Object> item = noteMainHost.activity.dialogItems.get(noteMainHost.activity.noteUnitIndex);
        if (item != null) {
            noteMainHost.activity.lastTitle = (String) item.get("ENText");
            noteMainHost.activity.navController.navigate(R.id.id_notelist, null, null);
        }
    }
}
