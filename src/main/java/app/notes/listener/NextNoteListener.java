package app.notes.listener;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;
import app.audio.recording.PurchaseDialog;

import java.util.HashMap;

public class NextNoteListener implements View.OnClickListener {
	public final noteMain noteMainHost;
    public NextNoteListener(noteMain host) {
        this.noteMainHost = host;
    }
    @Override
    public void onClick(View v) {
        noteMainHost.activity.playClickSound();
        // With no list, or at the last entry (e.g. size 5 and noteUnitIndex 4), it returns to the unit
        // screen.
        if (noteMainHost.activity.dialogItems == null || noteMainHost.activity.noteUnitIndex >= noteMainHost.activity.dialogItems.size() - 1) {
            noteMainHost.activity.navController.navigate(R.id.id_noteunit, null, null);
            return;
        }
        HashMap<String, Object> itemMap = noteMainHost.activity.dialogItems.get(noteMainHost.activity.noteUnitIndex + 1);
        int unitType = (Integer) itemMap.get("UserType");
        // Entries with UserType zero or less show the purchase dialog and leave noteUnitIndex unchanged.
        if (unitType <= 0) {
            new PurchaseDialog(noteMainHost.activity).show();
            return;
        }
        // lastTitle comes from the entry just checked, so it matches the new noteUnitIndex.
        noteMainHost.activity.noteUnitIndex++;
        noteMainHost.activity.lastTitle = (String) itemMap.get("ENText");
        noteMainHost.activity.navController.navigate(R.id.id_notelist, null, null);
    }
}
