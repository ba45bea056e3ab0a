/*
 * Applies a switch change on one of the four dictation pages: kind 0 sets the page's loop flag and
 * kind 1 its random-order flag, and the value is saved under the page prefix plus Loop or Disturb.
 * For kind 1 the page's list is rebuilt, so the new order takes effect at once.
 */
package com.brineria.xgntbkt.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * The dictation pages' switches (0 loop, 1 random order): the page takes the value and keeps it in
 * its preferences; a new order rebuilds the list.
 */
public class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final Object page;
    private final int kind;

    public SwitchListener(Object page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        String prefix;
        Runnable rebuild;
        if (page instanceof DtWordOnline) {
            DtWordOnline f = (DtWordOnline) page;
            prefix = "DTWordOnline";
            if (kind == 0) f.loop = checked; else f.randomOrder = checked;
            // Each page builds its own rebuild step, which runs only after the value is saved and
            // skips a page whose unit has no word or text list loaded yet.
            rebuild = () -> { if (f.m_unitinfo.m_dtwordlist != null) f.buildWordList(); };
        } else if (page instanceof DtWordPaper) {
            DtWordPaper f = (DtWordPaper) page;
            prefix = "DTWord";
            if (kind == 0) f.is_looping = checked; else f.is_disturbed = checked;
            rebuild = () -> { if (f.unitInfo.m_dtwordlist != null) f.buildWordList(); };
        } else if (page instanceof DtTextOnline) {
            DtTextOnline f = (DtTextOnline) page;
            prefix = "DTTextOnline";
            if (kind == 0) f.loopEnabled = checked; else f.randomOrder = checked;
            rebuild = () -> { if (f.unitInfo.m_dttextlist != null) f.setupTextList(); };
        } else {
            DtTextPaper f = (DtTextPaper) page;
            prefix = "DTText";
            if (kind == 0) f.loop = checked; else f.shuffle = checked;
            rebuild = () -> { if (f.unitInfo.m_dttextlist != null) f.refreshList(); };
        }
        SharedPreferences.Editor editor = button.getContext().getApplicationContext()
                .getSharedPreferences("WSXGNYYQSBTBKTFiles", Context.MODE_PRIVATE).edit();
        editor.putBoolean(prefix + (kind == 0 ? "Loop" : "Disturb"), checked);
        editor.apply();
        // Loop changes need no rebuild, because the loop flag is read when playback reaches the
        // end of the list.
        if (kind == 1) rebuild.run();
    }
}
