/*
 * Handles the play/pause button shared by the four dictation pages. The button's label decides
 * whether to pause or to start, and the page's type picks which static pause or play method runs.
 * Starting resets the page's round counter to zero, so the chosen item plays its full number of
 * rounds.
 */
package com.brineria.xgntbkt.columns.tingxie;

import android.view.View;

/**
 * The play/pause button of the dictation pages: "暂停" pauses; otherwise the current item (or the
 * first) plays from its first round.
 */
public class ActionClickListener implements View.OnClickListener {
    private final Object page;

    public ActionClickListener(Object page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // The label carries the state: a button reading 暂停 means playback is running, so a tap
        // pauses, and any other text starts playback.
        boolean playing = "暂停".contentEquals(((android.widget.TextView) view).getText());
        if (page instanceof DtWordOnline) {
            DtWordOnline f = (DtWordOnline) page;
            if (playing) {
                DtWordOnline.pausePlayback(f);
            } else {
                f.playMode = 0;
                // The flag is true only when no item is current, like the true that a tapped row
                // or a newly reached item gets; resuming the current item passes false, as a
                // replay round does.
                DtWordOnline.playWord(f, f.currentItem == null ? 0 : f.currentItem.position, f.currentItem == null);
            }
        } else if (page instanceof DtWordPaper) {
            DtWordPaper f = (DtWordPaper) page;
            if (playing) {
                DtWordPaper.pausePlayback(f);
            } else {
                f.repeatCycle = 0;
                DtWordPaper.playWord(f, f.currentWord == null ? 0 : f.currentWord.position);
            }
        } else if (page instanceof DtTextOnline) {
            DtTextOnline f = (DtTextOnline) page;
            if (playing) {
                DtTextOnline.pausePlayback(f);
            } else {
                f.playIndex = 0;
                DtTextOnline.playItem(f, f.currentItem == null ? 0 : f.currentItem.position, f.currentItem == null);
            }
        } else if (page instanceof DtTextPaper) {
            DtTextPaper f = (DtTextPaper) page;
            if (playing) {
                DtTextPaper.pausePlayback(f);
            } else {
                f.playIndex = 0;
                DtTextPaper.PlayItem(f, f.currentItem == null ? 0 : f.currentItem.position);
            }
        }
    }
}
