/*
 * Each click flips the given info layout between shown and GONE, so the hidden section takes no
 * space.
 */
package com.brineria.xgntbkt.columns.diandu;

import android.view.View;
import android.widget.LinearLayout;

/** DianduMain's fold icon: hides or shows the section's information. */
public class LetterAdapter implements View.OnClickListener {
    private final DianduMain page;
    private final LinearLayout info;

    public LetterAdapter(DianduMain page, LinearLayout info) {
        this.page = page;
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        // Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE.
        info.setVisibility(info.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
