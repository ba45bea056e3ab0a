/*
 * Plays the current exercise item's sound through one MediaPlayer kept on the page and reused
 * across taps, preferring a cached file named by the selected group and the item's file name over
 * the proxy stream of the item's URL.
 */
package listener;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.phonetic.PhoneticExercise;

import java.io.File;
import java.io.IOException;

/** PhoneticExercise's play icon: plays the current item's sound, the local copy if there is one. */
public class BackButtonListener implements View.OnClickListener {
    private final PhoneticExercise page;

    public BackButtonListener(PhoneticExercise page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        if (page.playVideoIcon1 == null) return;
        String path = MainApp.filesDir + "/videocache/" + MainApp.settings.selectedGroupId + "_" + page.playVideoIcon1.prevButton;
        File file = new File(path);
        // A zero-length file counts as missing, so the proxy stream is used instead.
        if (!file.isFile() || file.length() <= 0) {
            path = MainApp.getProxyUrl(page.playVideoIcon1.nextButton + "&filename=" + page.playVideoIcon1.prevButton);
        }
        if (page.audioIcon1 == null) {
            page.audioIcon1 = new MediaPlayer();
        } else {
            // reset returns an existing player to idle so setDataSource may be called on it again.
            page.audioIcon1.reset();
        }
        try {
            page.audioIcon1.setDataSource(path);
            page.audioIcon1.setOnPreparedListener(MediaPlayer::start);
            page.audioIcon1.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
