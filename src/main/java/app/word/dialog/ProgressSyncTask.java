package app.word.dialog;

import com.brineria.xgntbkt.columns.textbook.TextbookMainRef;

/**
 * Copies the source text into the subtitle and restores the saved progress. It touches views, so
 * it must run on their UI thread.
 */
public final class ProgressSyncTask implements Runnable {
    public final TextbookMainRef holder;
    public ProgressSyncTask(TextbookMainRef holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        holder.outer.subtitleText.setText(holder.outer.sourceText.getText());
        holder.outer.progressBar.setProgress(holder.outer.savedProgress);
    }

}
