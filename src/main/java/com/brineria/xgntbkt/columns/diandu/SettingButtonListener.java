/*
 * Shows a list dialog of five reading speeds plus an original-sound toggle. The chosen value goes
 * onto the DianduMain page fields and into shared preferences, so the page uses it at once and
 * keeps it later.
 */
package com.brineria.xgntbkt.columns.diandu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/**
 * DianduMain's settings: the reading speed (kept as Diandu2Speed in tenths) and whether the
 * learner's own recordings give way to the original sound (Diandu2OriginalSound).
 */
public class SettingButtonListener implements View.OnClickListener {
    private static final int[] SPEEDS = {6, 8, 10, 12, 14};
    private final DianduMain page;

    public SettingButtonListener(DianduMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences prefs = page.activity.getApplicationContext().getSharedPreferences("WSXGNYYQSBTBKTFiles", Context.MODE_PRIVATE);
        // Entries 0-4 match SPEEDS by index, and entry 5 is the toggle, ticked while
        // useOriginalSound is on.
        String[] names = {"语速 0.6", "语速 0.8", "语速 1.0", "语速 1.2", "语速 1.4",
                page.useOriginalSound ? "✓ 播放原音" : "播放原音"};
        new AlertDialog.Builder(page.activity).setItems(names, (dialog, which) -> {
            // For example, which 3 sets playSpeed to 12, shown as 语速 1.2. Any index past the
            // speeds flips the sound choice instead.
            if (which < SPEEDS.length) {
                page.playSpeed = SPEEDS[which];
                prefs.edit().putInt("Diandu2Speed", page.playSpeed).apply();
            } else {
                page.useOriginalSound = !page.useOriginalSound;
                prefs.edit().putBoolean("Diandu2OriginalSound", page.useOriginalSound).apply();
            }
        }).show();
    }
}
