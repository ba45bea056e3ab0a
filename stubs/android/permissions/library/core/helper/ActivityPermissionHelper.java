// Stand-in for EasyPermissions 3.0.0 (pub.devrel), renamed copy: helper.ActivityPermissionHelper, the
// PermissionHelper for an Activity host.
package permissions.library.core.helper;

import android.app.Activity;
import android.content.Context;

/**
 * Lacks the library's rationale-dialog method, and requests go straight to the platform Activity
 * rather than through ActivityCompat.
 */
class ActivityPermissionHelper extends PermissionHelper<Activity> {
    ActivityPermissionHelper(Activity host) {
        super(host);
    }

    @Override
    public Context getContext() {
        return getHost();
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String perm) {
        return getHost().shouldShowRequestPermissionRationale(perm);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        getHost().requestPermissions(perms, requestCode);
    }
}
