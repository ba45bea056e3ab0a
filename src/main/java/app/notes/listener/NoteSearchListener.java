package app.notes.listener;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;

import java.util.HashMap;

public class NoteSearchListener implements View.OnClickListener {
	public final noteMain noteMainHost;
    public NoteSearchListener(noteMain host) {
        this.noteMainHost = host;
    }
    @Override
    public void onClick(View v) {
        noteMainHost.activity.playClickSound();
        // If there is an earlier note (noteIndex 1 or more), step back one note and reopen the
        // note screen.
        if (noteMainHost.activity.noteList != null && noteMainHost.activity.noteIndex >= 1) {
            noteMainHost.activity.playClickSound();
            noteMainHost.activity.noteIndex--;
            noteMainHost.activity.navController.navigate(R.id.id_notemain, null, null);
            return;
        }
        // At the first note, or with no note list, show the list for the current noteUnitIndex entry
        // instead.
        HashMap<String, Object> item = noteMainHost.activity.dialogItems.get(noteMainHost.activity.noteUnitIndex);
        if (item != null) {
            noteMainHost.activity.lastTitle = (String) item.get("ENText");
            noteMainHost.activity.navController.navigate(R.id.id_notelist, null, null);
        }
    }
}
