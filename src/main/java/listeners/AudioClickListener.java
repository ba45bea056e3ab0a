/*
 * Hides the intro page's play icon and starts its video; the completion listener shows the icon
 * again for this page when the video ends.
 */
package listeners;

import android.view.View;

import com.brineria.xgntbkt.columns.phonetic.PhoneticYulan;

/** PhoneticYulan's play icon: starts the intro video. */
public class AudioClickListener implements View.OnClickListener {
    private final PhoneticYulan page;

    public AudioClickListener(PhoneticYulan page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.playIcon.setVisibility(View.GONE);
        page.videoView.start();
    }
}
