package app.lesson.wordread;

import android.widget.TextView;

import app.util.AppConfig;

/**
 * Shows the hint for one text view, always with the same showHint arguments.
 */
public final class ShowHintRunnable implements Runnable {
    public final TextView textView;

    public ShowHintRunnable(TextView tv) {
        this.textView = tv;
    }

    @Override
    public final void run() {
        AppConfig.showHint(this.textView, 4, 80);
    }
}
