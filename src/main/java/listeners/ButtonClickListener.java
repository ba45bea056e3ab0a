package listeners;

import android.view.View;

import com.brineria.xgntbkt.columns.phonetic.PhoneticMain;

/** PhoneticMain: plays sub-symbol 2's its explanation's sound (ttsFileName at ttsUrl). */
public class ButtonClickListener implements View.OnClickListener {
    private final PhoneticMain page;

    public ButtonClickListener(PhoneticMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        PlayClickListener.playSubItem(page, 2, true, page.empIv2);
    }
}
