package app.exercise.record;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.common.text.AudioConverter;
import com.brineria.xgntbkt.columns.ceyan.exerType8;

public final class RecordMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final exerType8.MenuClickListener exerTypeHost;
    public RecordMenuItemListener(exerType8.MenuClickListener host) {
        this.exerTypeHost = host;
    }
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // The resolved index is stored in exerciseIndex and then passed to navigateTo, so both hold the
        // same value.
        int selectedIndex = AudioConverter.findMenuIndex(exerTypeHost.owner.activity, item, 1);
        exerTypeHost.owner.activity.exerciseIndex = selectedIndex;
        exerType8.navigateTo(exerTypeHost.owner, selectedIndex);
        // Returning true marks the menu click as handled.
        return true;
    }
}
