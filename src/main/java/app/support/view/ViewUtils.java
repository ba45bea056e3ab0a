package app.support.view;

import android.view.View;

/**
 * Small view helpers.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** Scrolls the view's content to the given position. */
    public static void scrollTo(View view, int x, int y) {
        view.scrollTo(x, y);
    }
}
