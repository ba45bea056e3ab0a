/*
 * Runnable that, when run, scrolls the dictionary's word view back to its top-left corner through
 * ViewUtils.
 */
package app.dictionary.listener;

import com.brineria.xgntbkt.columns.Dictionary;

import app.support.view.ViewUtils;

public final class LayoutRunnable implements Runnable {
    public final Dictionary dictionary;

    public LayoutRunnable(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public final void run() {
        ViewUtils.scrollTo(dictionary.wordView, 0, 0);
    }
}
