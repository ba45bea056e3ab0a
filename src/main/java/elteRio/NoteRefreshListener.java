package elteRio;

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
        // Ignored while a task runs.
        if (noteMainHost.runningTask != null) return;
        noteMainHost.mainActivity.playClickSound();
        // Reopens the note list for the current gradeId entry; a null entry makes the click do
        // nothing beyond the sound.
        HashMap<String, Object> item = noteMainHost.mainActivity.wordList.get(noteMainHost.mainActivity.gradeId);
        if (item != null) {
            noteMainHost.mainActivity.lastTitle = (String) item.get("ENText");
            noteMainHost.mainActivity.navController.navigate(R.id.id_notelist, null, null);
        }
    }
}
