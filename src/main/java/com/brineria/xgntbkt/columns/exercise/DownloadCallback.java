/*
 * Routes a finished file or picture download back to the page that started it, picking the case by
 * the page's runtime type. For a file it bumps that page's own counter and mirrors it on the
 * page's progress bar. Once the counter reaches the page's total, it dismisses the loading popup.
 * Pictures go straight into the page's image view.
 */
package com.brineria.xgntbkt.columns.exercise;

import android.graphics.Bitmap;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.brineria.xgntbkt.columns.diandu.DianduMain;
import com.brineria.xgntbkt.columns.letter.LetterMain;
import com.brineria.xgntbkt.columns.letter.LetterWords;
import com.brineria.xgntbkt.columns.tingxie.DtTextOnline;
import com.brineria.xgntbkt.columns.tingxie.DtTextPaper;
import com.brineria.xgntbkt.columns.tingxie.DtWordOnline;
import com.brineria.xgntbkt.columns.tingxie.DtWordPaper;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;

/**
 * A page's download finished. Files (1 point-reading, 7 letter words, 16-19 dictation) count
 * towards the page's loading bar, and once all have come the loading popup closes (point-reading
 * then plays its first sentence); 13 (phonetic cache) needs nothing. Pictures (2 section cover, 4
 * letter word) are shown.
 */
public class DownloadCallback implements FileDownloadTask.OnPostExecuteListener, ImageDownloadTask.OnPostExecuteListener {
    private final int id;
    private final Object page;

    public DownloadCallback(int id, Object page) {
        this.id = id;
        this.page = page;
    }

    @Override
    public void onPostResult(String file) {
        // Only the six listed page types react to a file result; a page of any other type is
        // ignored.
        if (page instanceof DianduMain) {
            DianduMain f = (DianduMain) page;
            // The popup check makes the first sentence play only once, because close() clears
            // popup and later results then close nothing and start nothing. With totalCount 3, the
            // third result plays sentence 0.
            if (counted(f.progressBar, ++f.loadedCount, f.totalCount) && f.popup != null) {
                close(f);
                if (f.dialogEntries != null && f.dialogEntries.size() > 0) {
                    f.playDialog(0, true);
                }
            }
        } else if (page instanceof LetterWords) {
            LetterWords f = (LetterWords) page;
            if (counted(f.progressBar, ++f.doneCount, f.totalCount)) close(f);
        } else if (page instanceof DtTextOnline) {
            DtTextOnline f = (DtTextOnline) page;
            if (counted(f.loadingBar, ++f.answeredCount, f.pendingLoads)) close(f);
        } else if (page instanceof DtTextPaper) {
            DtTextPaper f = (DtTextPaper) page;
            if (counted(f.loadProgress, ++f.playedCount, f.totalCount)) close(f);
        } else if (page instanceof DtWordOnline) {
            DtWordOnline f = (DtWordOnline) page;
            if (counted(f.loadingBar, ++f.position, f.loadCount)) close(f);
        } else if (page instanceof DtWordPaper) {
            DtWordPaper f = (DtWordPaper) page;
            if (counted(f.pbLoading, ++f.readcount, f.stotal)) close(f);
        }
    }

    /**
     * Sets the bar to done and reports completion. Done 3 of total 3 gives true, and so does any
     * count past the total.
     */
    private static boolean counted(ProgressBar bar, int done, int total) {
        if (bar != null) bar.setProgress(done);
        return done >= total;
    }

    /**
     * Dismisses and forgets the page's popup; a null popup means it is already closed, so repeated
     * calls do nothing.
     */
    private static void close(app.audio.recording.TaskExecutors f) {
        PopupWindow popup = f.popup;
        if (popup != null) {
            popup.dismiss();
            f.popup = null;
        }
    }

    @Override
    public void onPostProgress(Integer... progress) {
    }

    @Override
    public void onPostResult(Bitmap bitmap) {
        // A failed or empty picture leaves the current image as it is.
        if (bitmap == null) return;
        if (page instanceof LetterMain) {
            ((LetterMain) page).wordImageView.setImageBitmap(bitmap);
        } else if (page instanceof DianduMain) {
            ((DianduMain) page).sectionFaceView.setImageBitmap(bitmap);
        }
    }
}
