/*
 * Shows a checklist that turns the letter sound and the picture's turn on or off; each tick
 * changes the page's flag at once and is saved to the private preferences.
 */
package helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.brineria.xgntbkt.columns.letter.LetterMain;

/** LetterMain's menu: switches the letter sounds and the picture's turn (prefs AbdcLetterSound, AbdcWordAnimate). */
public class MenuClickListener implements View.OnClickListener {
    private final LetterMain page;

    public MenuClickListener(LetterMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences prefs = page.activity.getApplicationContext().getSharedPreferences("WSXGNYYQSBTBKTFiles", Context.MODE_PRIVATE);
        boolean[] checked = {page.letterSound, page.wordAnimate};
        new AlertDialog.Builder(page.activity)
                .setMultiChoiceItems(new String[]{"字母发音", "图片翻转"}, checked, (dialog, which, isChecked) -> {
                    // Index 0 is the sound box and any other index is the picture box; the dialog
                    // has only these two items, so the else branch always means the picture.
                    if (which == 0) page.letterSound = isChecked; else page.wordAnimate = isChecked;
                    prefs.edit().putBoolean(which == 0 ? "AbdcLetterSound" : "AbdcWordAnimate", isChecked).apply();
                })
                .setPositiveButton("确定", null)
                .show();
    }
}
