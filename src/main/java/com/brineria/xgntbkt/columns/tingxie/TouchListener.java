/*
 * Edits and checks the typed answer on the two online dictation pages. The answer line starts as
 * the page's blank template, where each '_' marks a letter still to type. Letter keys fill blanks
 * from left to right, Delete reopens the last filled blank, and Clear restores the template. OK
 * compares the answer with the current item and, when it matches, calls CountdownTask.nextItem.
 */
package com.brineria.xgntbkt.columns.tingxie;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;

/**
 * The answer keys of the online dictation pages. Kind 1: a letter key fills the first blank of the
 * answer line. Kind 0: 清空 blanks the answer again, 删除 takes back the last letter, 确定 checks the
 * answer: right goes on to the next item, wrong asks for another try.
 */
public class TouchListener implements View.OnTouchListener {
    private final Object page;
    private final int kind;

    public TouchListener(Object page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the finger lifting acts. Every event returns true, so the key consumes the whole
        // gesture and no click handling runs as well.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        boolean words = page instanceof DtWordOnline;
        DtWordOnline wordPage = words ? (DtWordOnline) page : null;
        DtTextOnline textPage = words ? null : (DtTextOnline) page;
        TextView answerView = words ? wordPage.wordText : textPage.wordDisplay;
        String blank = words ? wordPage.hint : textPage.maskedText;
        if ((words ? wordPage.currentItem : textPage.currentItem) == null) return true;
        String answer = answerView.getText().toString();
        if (kind == 1) {
            int at = answer.indexOf('_');
            if (at >= 0) {
                answerView.setText(answer.substring(0, at) + ((TextView) view).getText() + answer.substring(at + 1));
            }
        } else if (view.getId() == R.id.btClear) {
            answerView.setText(blank);
        } else if (view.getId() == R.id.btDel) {
            int at = answer.indexOf('_');
            // Delete walks left from the last filled position to one that the template marks as a
            // blank, so fixed characters are skipped. For example, with template a_p_e and answer
            // axp_e, the first blank is at index 3, so the search starts at 2, skips the fixed p,
            // reopens index 1 and gives a_p_e.
            int last = (at < 0 ? answer.length() : at) - 1;
            while (last >= 0 && blank.charAt(last) != '_') last--;
            if (last >= 0) {
                answerView.setText(answer.substring(0, last) + "_" + answer.substring(last + 1));
            }
        } else if (view.getId() == R.id.btOK) {
            String expected = words ? wordPage.currentItem.word.replace(" ", "") : textPage.currentItem.text;
            String typed = words ? answer.replace(" ", "") : answer;
            if (typed.equalsIgnoreCase(expected)) {
                (words ? wordPage.activity : textPage.activity).playRightSound();
                Toast.makeText(view.getContext(), "回答正确！", Toast.LENGTH_SHORT).show();
                com.brineria.xgntbkt.columns.wordunit.CountdownTask.nextItem(page);
            } else {
                (words ? wordPage.activity : textPage.activity).playWrongSound();
                Toast.makeText(view.getContext(), "回答错误，请再试一次。", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }
}
