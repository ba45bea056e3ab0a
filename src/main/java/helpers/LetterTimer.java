package helpers;

import android.os.CountDownTimer;

/** A timer of LetterMain that runs a step when it ends. */
public class LetterTimer extends CountDownTimer {
    private final Runnable step;

    public LetterTimer(long millis, Runnable step) {
        super(millis, millis);
        this.step = step;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        step.run();
    }
}
