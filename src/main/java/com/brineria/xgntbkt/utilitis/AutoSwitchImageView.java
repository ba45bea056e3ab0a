package com.brineria.xgntbkt.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that steps through imageResIds (in order, wrapping when loop is set, or at random);
 * ImageSwitchListener shows the next image when a fade-out ends and posts the SwitchCallback again.
 */
public class AutoSwitchImageView extends ImageView {
    public int[] imageResIds;
    public int currentIndex;
    public boolean random;
    public boolean loop;

    /** Run to start the next switch. */
    public interface SwitchCallback extends Runnable {
    }

    public AutoSwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
