package app.lesson.wordread;

import android.widget.TextView;

import com.brineria.xgntbkt.utilitis.MathTools;

/**
 * Fits one text view's text size to its LinearLayout parent, always with the same arguments.
 */
public final class ShowHintRunnable implements Runnable {
    public final TextView textView;

    public ShowHintRunnable(TextView tv) {
        this.textView = tv;
    }

    @Override
    public final void run() {
        MathTools.fitTextsizeLinearLayout(this.textView, 4, 80);
    }
}
