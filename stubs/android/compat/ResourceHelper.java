// Stand-in for androidx.core ContextCompat, renamed copy: getDrawable (as loadDrawable).
package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceHelper {
    private ResourceHelper() {
    }

    public static Drawable loadDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
