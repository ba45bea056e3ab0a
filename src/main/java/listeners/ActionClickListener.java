package listeners;

import android.view.View;

import com.brineria.xgntbkt.columns.phonetic.PhoneticMain;

/** PhoneticMain: plays sub-symbol 1's its sound (audioFile at audioUrl). */
public class ActionClickListener implements View.OnClickListener {
    private final PhoneticMain page;

    public ActionClickListener(PhoneticMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        PlayClickListener.playSubItem(page, 1, false, page.enIv1);
    }
}
