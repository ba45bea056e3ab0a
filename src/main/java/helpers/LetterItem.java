/*
 * Plays a word's sound when one of LetterMain's two sound icons is clicked. The clicked icon
 * decides which file name is used. A String tag is played as a path; otherwise the proxied sound
 * URL is played. The page's shared player is prepared asynchronously, and MediaPreparedListener
 * and MediaCompletionListener then start it and reset the icons.
 */
package helpers;

import android.view.View;
import android.widget.ImageView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.letter.LetterMain;

import java.io.IOException;

/** LetterMain's sound icons: plays the stored sound (the icon's tag), else the word's sound URL. */
public class LetterItem implements View.OnClickListener {
    private final LetterMain page;

    public LetterItem(LetterMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // Does nothing until the page has a player and a current word.
        if (page.audioPlayer == null || page.currentWord == null) return;
        Object tag = view.getTag();
        String name = view == page.audio0View ? page.currentWord.audioFile0 : page.currentWord.audioFile1;
        String path = tag instanceof String ? (String) tag : MainApp.getProxyUrl(page.currentWord.audioUrl + "&filename=" + name);
        // The shared player may still hold the last sound, so it is reset before it gets a new
        // source.
        page.audioPlayer.reset();
        try {
            page.audioPlayer.setDataSource(path);
            // The icon turns to level 2 only when setDataSource succeeded.
            page.audioPlayer.prepareAsync();
            ((ImageView) view).setImageLevel(2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
