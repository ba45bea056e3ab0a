/*
 * Popup menu handler that stores the chosen word position on the activity. It then navigates to
 * word-read when loadState is 1 and to word-main otherwise.
 */
package app.lesson.wordread;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.danci.WordRead;

public final class WordMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final WordRead.MenuClickListener wordRead;

    public WordMenuItemClickListener(WordRead.MenuClickListener wordRead) {
        this.wordRead = wordRead;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem menuItem) {
        wordRead.owner.activity.playClickSound();
        // Menu item ids are one-based word positions.
        wordRead.owner.activity.wordPosition = menuItem.getItemId() - 1;
        // Example: item id 3 stores position 2, and with loadState 0 it opens word-main. Returning
        // true marks the click as handled.
        int targetId = wordRead.owner.activity.loadState == 1 ? R.id.id_wordread : R.id.id_wordmain;
        wordRead.owner.activity.navController.navigate(targetId, null, null);
        return true;
    }
}
