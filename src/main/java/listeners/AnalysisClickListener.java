package listeners;

import android.view.View;

import com.brineria.xgntbkt.columns.phonetic.PhoneticMain;

/** PhoneticMain: plays sub-symbol 1's its explanation's sound (ttsFileName at ttsUrl). */
public class AnalysisClickListener implements View.OnClickListener {
    private final PhoneticMain page;

    public AnalysisClickListener(PhoneticMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        PlayClickListener.playSubItem(page, 1, true, page.empIv1);
    }
}
