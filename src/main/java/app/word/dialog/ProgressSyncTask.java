package app.word.dialog;

import com.brineria.xgntbkt.columns.textbook.textbookMain;

/**
 * Shows the recording bar at its end: the end time in the progress label and the bar full. It
 * touches views, so it must run on their UI thread.
 */
public final class ProgressSyncTask implements Runnable {
    public final textbookMain.RecordClickListener holder;
    public ProgressSyncTask(textbookMain.RecordClickListener holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        holder.textbook.progressText.setText(holder.textbook.endTimeText.getText());
        holder.textbook.seekBar.setProgress(holder.textbook.maxRecordSeconds * 1000);
    }

}
