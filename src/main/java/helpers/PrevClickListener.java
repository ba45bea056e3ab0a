package helpers;

import android.view.View;

import com.brineria.xgntbkt.columns.letter.LetterMain;

/** LetterMain "上一个": the word before; on the first word ("返回") back to the page it came from. */
public class PrevClickListener implements View.OnClickListener {
    private final LetterMain page;

    public PrevClickListener(LetterMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        if (page.currentIndex == 0) {
            page.activity.navController.popBackStack();
        } else {
            page.showWord(page.currentIndex - 1);
        }
    }
}
