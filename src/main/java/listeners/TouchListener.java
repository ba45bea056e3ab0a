package listeners;

import android.view.View;

import com.brineria.xgntbkt.columns.phonetic.PhoneticMain;

/** PhoneticMain: plays sub-symbol 3's its explanation's sound (ttsFileName at ttsUrl). */
public class TouchListener implements View.OnClickListener {
    private final PhoneticMain page;

    public TouchListener(PhoneticMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        PlayClickListener.playSubItem(page, 3, true, page.empIv3);
    }
}
