package listeners;

import android.view.View;

import com.brineria.xgntbkt.columns.phonetic.PhoneticMain;

/** PhoneticMain: plays sub-symbol 3's its explanation's sound (ttsFileName at ttsUrl). */
public class PreparedListener implements View.OnClickListener {
    private final PhoneticMain page;

    public PreparedListener(PhoneticMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        PlayClickListener.playSubItem(page, 3, true, page.empIv3);
    }
}
