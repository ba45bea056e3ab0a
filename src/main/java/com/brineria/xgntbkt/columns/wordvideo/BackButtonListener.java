package com.brineria.xgntbkt.columns.wordvideo;

import android.content.Intent;
import android.view.View;

/** FilmPlayPortrait "返回": closes the player; its result is where the video stopped. */
public class BackButtonListener implements View.OnClickListener {
    private final FilmPlayPortrait owner;

    public BackButtonListener(FilmPlayPortrait owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        int position = owner.videoView.getCurrentPosition();
        Intent data = new Intent();
        data.putExtra("result", position);
        owner.setResult(position, data);
        owner.finish();
    }
}
