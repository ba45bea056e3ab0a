/*
 * Plays the user's recording from the given path on the word-reading screen's shared player,
 * setting state 3 and a hint text first. It does nothing once the screen is finishing or
 * destroyed.
 */
package app.lesson.wordread;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.danci.WordRead;

import java.io.IOException;

public final class RecordPlayTask implements Runnable {
    public final WordRead.RecordClickListener wordRead;
    public final String path;

    public RecordPlayTask(WordRead.RecordClickListener wordRead, String str) {
        this.wordRead = wordRead;
        this.path = str;
    }

    @Override
    public final void run() {
        WordRead.RecordClickListener wordRead = this.wordRead;
        String path = this.path;
        if (!wordRead.owner.activity.isFinishing() && !wordRead.owner.destroyed) {
            wordRead.owner.recordState = 3;
            wordRead.owner.recordHintText.setText("\u6b63\u5728\u64ad\u653e\u60a8\u7684\u5f55\u97f3\u3002");
            // Stopping and resetting puts the player back in its idle state so a new data source
            // can be set.
            if (wordRead.owner.mediaPlayer.isPlaying()) {
                wordRead.owner.mediaPlayer.stop();
            }
            wordRead.owner.mediaPlayer.reset();
            try {
                wordRead.owner.mediaPlayer.setDataSource(path);
                wordRead.owner.mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached even when setDataSource or prepare threw, since the IOException is only
            // logged. Setting clickedViewId lets the completion listener restore the play-record
            // icon.
            if (!wordRead.owner.mediaPlayer.isPlaying()) {
                wordRead.owner.clickedViewId = R.id.tvPlayrecordText;
                wordRead.owner.mediaPlayer.start();
            }
        }
    }
}
