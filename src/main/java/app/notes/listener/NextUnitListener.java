package app.notes.listener;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;

import java.util.HashMap;

public class NextUnitListener implements View.OnClickListener {
	public final noteMain noteMainHost;
    public NextUnitListener(noteMain host) {
        this.noteMainHost = host;
    }
    @Override
    public void onClick(View v) {
        noteMainHost.activity.playClickSound();
        // If there is a later note (noteIndex below size - 1, e.g. below 4 for 5 notes), step
        // forward one note and reopen the note screen.
        if (noteMainHost.activity.noteList != null && noteMainHost.activity.noteIndex < noteMainHost.activity.noteList.size() - 1) {
            noteMainHost.activity.playClickSound();
            noteMainHost.activity.noteIndex++;
            noteMainHost.activity.navController.navigate(R.id.id_notemain, null, null);
            return;
        }
        // At the last note, or with no note list, return to the list for the current noteUnitIndex
        // entry.
        HashMap<String, Object> item = noteMainHost.activity.dialogItems.get(noteMainHost.activity.noteUnitIndex);
        if (item != null) {
            noteMainHost.activity.lastTitle = (String) item.get("ENText");
            noteMainHost.activity.navController.navigate(R.id.id_notelist, null, null);
        }
    }
}
