// Stand-in for androidx.core ActivityCompat, renamed copy: shouldShowRequestPermissionRationale.
package compat.core.app;

import android.app.Activity;

public class PermissionChecker {
    private PermissionChecker() {
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        // Calls the platform method directly, without ActivityCompat's API-level checks.
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
