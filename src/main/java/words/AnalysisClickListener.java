/*
 * Navigates from the letter's word list to the letter-unit destination, going forward by navigate
 * rather than popping the back stack.
 */
package words;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.letter.LetterWords;

/** LetterWords' back arrow: back to the letter units. */
public class AnalysisClickListener implements View.OnClickListener {
    private final LetterWords page;

    public AnalysisClickListener(LetterWords page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.activity.navController.navigate(R.id.id_letterunit);
    }
}
