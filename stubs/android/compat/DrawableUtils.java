// Stand-in for androidx.core ContextCompat, renamed copy: getDrawable.
package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DrawableUtils {
    private DrawableUtils() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
