package app.tools.common.ui.util;

import android.app.Activity;

/**
 * Screen helpers of the main activity.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** Gives the status bar the given colour (0 is transparent). */
    public static void initStatusBar(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
