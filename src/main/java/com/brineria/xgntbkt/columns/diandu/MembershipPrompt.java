package com.brineria.xgntbkt.columns.diandu;

import android.widget.RadioGroup;

import com.brineria.xgntbkt.R;

/**
 * DianduMain's "when a sentence ends" choice: play on to the end (mode 1), stop after each
 * sentence (mode 2), or start again after the last one (mode 3).
 */
public class MembershipPrompt implements RadioGroup.OnCheckedChangeListener {
    private final int id;
    private final DianduMain page;

    public MembershipPrompt(int id, DianduMain page) {
        this.id = id;
        this.page = page;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        page.playMode = checkedId == R.id.rbStopOne ? 2 : checkedId == R.id.rbRepeatAll ? 3 : 1;
    }
}
