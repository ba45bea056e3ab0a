package helpers;

import android.view.View;

import com.brineria.xgntbkt.columns.letter.LetterMain;

/** LetterMain's back arrow: back to the page it came from. */
public class BackClickListener implements View.OnClickListener {
    private final LetterMain page;

    public BackClickListener(LetterMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.activity.navController.popBackStack();
    }
}
