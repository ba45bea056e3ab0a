package listeners;

import android.view.View;
import android.widget.ImageView;

import com.brineria.xgntbkt.columns.phonetic.PhoneticMain;

import models.WordItem2;

/** PhoneticMain's play icon: shows the symbol's video in place of the tips and starts it. */
public class PlayClickListener implements View.OnClickListener {
    private final PhoneticMain page;

    public PlayClickListener(PhoneticMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.hyLayout.setVisibility(View.GONE);
        page.videoFrame.setVisibility(View.VISIBLE);
        page.videoView.start();
    }

    /** Plays sub-symbol index's sound, or with second its explanation's sound, lighting icon meanwhile. */
    static void playSubItem(PhoneticMain page, int index, boolean second, ImageView icon) {
        if (page.dataList == null || index >= page.dataList.size()) return;
        WordItem2 item = (WordItem2) page.dataList.get(index);
        if (second) {
            PhoneticMain.playAudio(page, item.ttsFileName, item.ttsUrl, icon);
        } else {
            PhoneticMain.playAudio(page, item.audioFile, item.audioUrl, icon);
        }
    }
}
