/*
 * Starts word-video study from the unit page. It refuses with a toast unless units are loaded and
 * the recount of selected words is positive; otherwise it stores the first ticked unit as the
 * current unit and navigates.
 */
package com.brineria.xgntbkt.columns.wordunit;

import android.view.View;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.pattern.UnitInfo;

/** AbdcUnit "开始学习": with words chosen, the first ticked unit's word videos open. */
public class AnalysisClickListener implements View.OnClickListener {
    private final AbdcUnit page;

    public AnalysisClickListener(AbdcUnit page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        if (page.unitAdapter == null || AbdcUnit.updateSelectedCount(page) <= 0) {
            Toast.makeText(page.activity, "请先选择单元和单词级别。", Toast.LENGTH_SHORT).show();
            return;
        }
        for (Object item : page.unitAdapter.items) {
            // Only the first ticked unit is used, and if none is ticked the current unit setting
            // keeps its earlier value.
            if (((UnitInfo) item).ischecked) {
                MainApp.settings.currentUnit = (UnitInfo) item;
                break;
            }
        }
        page.activity.navController.navigate(R.id.id_wordvideolist);
    }
}
