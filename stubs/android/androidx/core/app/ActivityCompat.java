// Stand-in for androidx.core.app.ActivityCompat: forwards to the platform Activity (API 23+ runtime permissions).
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    protected ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
