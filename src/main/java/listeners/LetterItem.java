package listeners;

import android.view.View;

import com.brineria.xgntbkt.columns.phonetic.PhoneticMain;

/** PhoneticMain: plays sub-symbol 2's its sound (audioFile at audioUrl). */
public class LetterItem implements View.OnClickListener {
    private final PhoneticMain page;

    public LetterItem(PhoneticMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        PlayClickListener.playSubItem(page, 2, false, page.enIv2);
    }
}
