package app.notes.listener;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;
import app.audio.recording.PurchaseDialog;

import java.util.HashMap;

public class PrevNoteListener implements View.OnClickListener {
	public final noteMain noteMainHost;
    public PrevNoteListener(noteMain host) {
        this.noteMainHost = host;
    }
    @Override
    public void onClick(View v) {
        noteMainHost.activity.playClickSound();
        // With no list, or already at the first entry (noteUnitIndex below 1), it falls back to the unit
        // screen instead of stepping back.
        if (noteMainHost.activity.dialogItems == null || noteMainHost.activity.noteUnitIndex < 1) {
            noteMainHost.activity.navController.navigate(R.id.id_noteunit, null, null);
            return;
        }
        HashMap<String, Object> itemMap = noteMainHost.activity.dialogItems.get(noteMainHost.activity.noteUnitIndex - 1);
        int unitType = (Integer) itemMap.get("UserType");
        // A UserType of zero or less shows the purchase dialog and leaves noteUnitIndex unchanged.
        if (unitType <= 0) {
            new PurchaseDialog(noteMainHost.activity).show();
            return;
        }
        // noteUnitIndex moves only after the check passes; e.g. noteUnitIndex 3 reads entry 2 and becomes 2.
        noteMainHost.activity.noteUnitIndex--;
        noteMainHost.activity.lastTitle = (String) itemMap.get("ENText");
        noteMainHost.activity.navController.navigate(R.id.id_notelist, null, null);
    }
}
