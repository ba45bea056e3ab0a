package com.brineria.xgntbkt.columns.diandu;

import android.view.View;

/** DianduMain "播放"/"暂停": pauses, or plays on from the current sentence (the first when none). */
public class PlayButtonListener implements View.OnClickListener {
    private final DianduMain page;

    public PlayButtonListener(DianduMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        if (page.mediaPlayer != null && page.mediaPlayer.isPlaying()) {
            DianduMain.resetToPlay(page);
        } else {
            page.playDialog(page.currentItem == null ? 0 : page.currentItem.position, true);
        }
    }
}
