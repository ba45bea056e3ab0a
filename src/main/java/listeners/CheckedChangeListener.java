/*
 * Plays sub-symbol 3's own sound with the enIv3 icon; the shared helper returns silently if the
 * list is null or holds fewer than four items.
 */
package listeners;

import android.view.View;

import com.brineria.xgntbkt.columns.phonetic.PhoneticMain;

/** PhoneticMain: plays sub-symbol 3's its sound (audioFile at audioUrl). */
public class CheckedChangeListener implements View.OnClickListener {
    private final PhoneticMain page;

    public CheckedChangeListener(PhoneticMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        PlayClickListener.playSubItem(page, 3, false, page.enIv3);
    }
}
