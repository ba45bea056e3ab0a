package elteRio;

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
        noteMainHost.mainActivity.playClickSound();
        // If there is a later note (lastPosition below size - 1, e.g. below 4 for 5 notes), step
        // forward one note and reopen the note screen.
        if (noteMainHost.mainActivity.noteList != null && noteMainHost.mainActivity.lastPosition < noteMainHost.mainActivity.noteList.size() - 1) {
            noteMainHost.mainActivity.playClickSound();
            noteMainHost.mainActivity.lastPosition++;
            noteMainHost.mainActivity.navController.navigate(R.id.id_notemain, null, null);
            return;
        }
        // At the last note, or with no note list, return to the list for the current gradeId
        // entry.
        HashMap<String, Object> item = noteMainHost.mainActivity.wordList.get(noteMainHost.mainActivity.gradeId);
        if (item != null) {
            noteMainHost.mainActivity.lastTitle = (String) item.get("ENText");
            noteMainHost.mainActivity.navController.navigate(R.id.id_notelist, null, null);
        }
    }
}
