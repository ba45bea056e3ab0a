package helpers;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.letter.LetterMain;

/**
 * LetterMain "继续" opens the spelling panel with the word's letters; then "下一个" goes to the next
 * word, and on the last word "返回" goes back to the page it came from.
 */
public class NextClickListener implements View.OnClickListener {
    private final LetterMain page;

    public NextClickListener(LetterMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        if (page.spellLayout.getVisibility() == View.GONE) {
            page.spellLayout.removeAllViews();
            for (char letter : page.currentWord.word.toCharArray()) {
                TextView key = new TextView(page.activity);
                key.setText(String.valueOf(letter));
                key.setTextSize(24);
                key.setGravity(Gravity.CENTER);
                key.setPadding(12, 4, 12, 4);
                page.spellLayout.addView(key);
            }
            page.spellLayout.setVisibility(View.VISIBLE);
            page.nextButton.setText(page.currentIndex == page.words.size() - 1 ? "返回" : "下一个");
        } else if (page.currentIndex == page.words.size() - 1) {
            page.activity.navController.popBackStack();
        } else {
            page.showWord(page.currentIndex + 1);
        }
    }
}
