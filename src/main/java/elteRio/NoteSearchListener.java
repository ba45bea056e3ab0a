package elteRio;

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
        noteMainHost.mainActivity.playClickSound();
        // If there is an earlier note (lastPosition 1 or more), step back one note and reopen the
        // note screen.
        if (noteMainHost.mainActivity.noteList != null && noteMainHost.mainActivity.lastPosition >= 1) {
            noteMainHost.mainActivity.playClickSound();
            noteMainHost.mainActivity.lastPosition--;
            noteMainHost.mainActivity.navController.navigate(R.id.id_notemain, null, null);
            return;
        }
        // At the first note, or with no note list, show the list for the current gradeId entry
        // instead.
        HashMap<String, Object> item = noteMainHost.mainActivity.wordList.get(noteMainHost.mainActivity.gradeId);
        if (item != null) {
            noteMainHost.mainActivity.lastTitle = (String) item.get("ENText");
            noteMainHost.mainActivity.navController.navigate(R.id.id_notelist, null, null);
        }
    }
}
