package draviVex;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.core.util.helpers.AudioConverter;
import com.brineria.xgntbkt.columns.ceyan.exerType8;

public final class RecordMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final com.brineria.xgntbkt.columns.ceyan.MenuClickListener exerTypeHost;
    public RecordMenuItemListener(com.brineria.xgntbkt.columns.ceyan.MenuClickListener host) {
        this.exerTypeHost = host;
    }
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // The resolved index is stored in navIndex and then passed to navigateTo, so both hold the
        // same value.
        int selectedIndex = AudioConverter.getMenuIndex(exerTypeHost.owner.mainActivity, item, 1);
        exerTypeHost.owner.mainActivity.navIndex = selectedIndex;
        exerType8.navigateTo(exerTypeHost.owner, selectedIndex);
        // Returning true marks the menu click as handled.
        return true;
    }
}
