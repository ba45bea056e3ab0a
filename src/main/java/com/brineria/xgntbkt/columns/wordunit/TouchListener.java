/*
 * Reacts to the unit page's check boxes, and both kinds finish by recounting the selected words.
 */
package com.brineria.xgntbkt.columns.wordunit;

import android.widget.CompoundButton;

import com.brineria.xgntbkt.columns.pattern.UnitInfo;

/** AbdcUnit's boxes: "all units" (0) ticks or clears every open unit; a level box (1) recounts the words. */
public class TouchListener implements CompoundButton.OnCheckedChangeListener {
    private final AbdcUnit page;
    private final int kind;

    public TouchListener(AbdcUnit page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Nothing happens before the unit list is loaded.
        if (page.unitAdapter == null) return;
        if (kind == 0) {
            for (Object item : page.unitAdapter.items) {
                UnitInfo unit = (UnitInfo) item;
                // When all units are chosen, units with a userType of zero or below stay unticked;
                // clearing unticks every unit.
                unit.ischecked = checked && unit.userType > 0;
            }
            page.unitAdapter.notifyDataSetChanged();
        }
        AbdcUnit.updateSelectedCount(page);
    }
}
