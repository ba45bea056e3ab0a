/*
 * Click handler that plays the activity's click sound, then navigates to the word-main destination
 * with no arguments or options.
 */
package app.lesson.wordread;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.danci.WordRead;

public final class ShowWordMainClickListener implements View.OnClickListener {
    public final WordRead wordRead;

    public ShowWordMainClickListener(WordRead wordRead) {
        this.wordRead = wordRead;
    }

    @Override
    public final void onClick(View v) {
        wordRead.activity.playClickSound();
        wordRead.activity.navController.navigate(R.id.id_wordmain, null, null);
    }
}
