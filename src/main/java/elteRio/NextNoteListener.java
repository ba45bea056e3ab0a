package elteRio;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;
import app.dictionary.ui.PurchaseDialog;

import java.util.HashMap;

public class NextNoteListener implements View.OnClickListener {
	public final noteMain noteMainHost;
    public NextNoteListener(noteMain host) {
        this.noteMainHost = host;
    }
    @Override
    public void onClick(View v) {
        noteMainHost.mainActivity.playClickSound();
        // With no list, or at the last entry (e.g. size 5 and gradeId 4), it returns to the unit
        // screen.
        if (noteMainHost.mainActivity.wordList == null || noteMainHost.mainActivity.gradeId >= noteMainHost.mainActivity.wordList.size() - 1) {
            noteMainHost.mainActivity.navController.navigate(R.id.id_noteunit, null, null);
            return;
        }
        HashMap<String, Object> itemMap = noteMainHost.mainActivity.wordList.get(noteMainHost.mainActivity.gradeId + 1);
        int unitType = (Integer) itemMap.get("UserType");
        // Entries with UserType zero or less show the purchase dialog and leave gradeId unchanged.
        if (unitType <= 0) {
            new PurchaseDialog(noteMainHost.mainActivity).show();
            return;
        }
        // requestCount and lastTitle come from the entry just checked, so they match the new
        // gradeId.
        noteMainHost.mainActivity.gradeId++;
        noteMainHost.mainActivity.requestCount = (Integer) itemMap.get("UnitID");
        noteMainHost.mainActivity.lastTitle = (String) itemMap.get("ENText");
        noteMainHost.mainActivity.navController.navigate(R.id.id_notelist, null, null);
    }
}
