package elteRio;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;
import app.dictionary.ui.PurchaseDialog;

import java.util.HashMap;

public class PrevNoteListener implements View.OnClickListener {
	public final noteMain noteMainHost;
    public PrevNoteListener(noteMain host) {
        this.noteMainHost = host;
    }
    @Override
    public void onClick(View v) {
        noteMainHost.mainActivity.playClickSound();
        // With no list, or already at the first entry (gradeId below 1), it falls back to the unit
        // screen instead of stepping back.
        if (noteMainHost.mainActivity.wordList == null || noteMainHost.mainActivity.gradeId < 1) {
            noteMainHost.mainActivity.navController.navigate(R.id.id_noteunit, null, null);
            return;
        }
        HashMap<String, Object> itemMap = noteMainHost.mainActivity.wordList.get(noteMainHost.mainActivity.gradeId - 1);
        int unitType = (Integer) itemMap.get("UserType");
        // A UserType of zero or less shows the purchase dialog and leaves gradeId unchanged.
        if (unitType <= 0) {
            new PurchaseDialog(noteMainHost.mainActivity).show();
            return;
        }
        // gradeId moves only after the check passes; e.g. gradeId 3 reads entry 2 and becomes 2.
        noteMainHost.mainActivity.gradeId--;
        noteMainHost.mainActivity.requestCount = (Integer) itemMap.get("UnitID");
        noteMainHost.mainActivity.lastTitle = (String) itemMap.get("ENText");
        noteMainHost.mainActivity.navController.navigate(R.id.id_notelist, null, null);
    }
}
