// Stand-in for EasyPermissions 3.0.0 (pub.devrel), renamed copy: helper.PermissionHelper, the host
// wrapper that asks the platform.
package permissions.library.core.helper;

import android.app.Activity;
import android.content.Context;

public abstract class PermissionHelper<T> {
    private final T host;

    public static PermissionHelper<? extends Activity> newInstance(Activity host) {
        // Always gives the Activity helper here, while the library picks its helper by API level
        // and host type.
        return new ActivityPermissionHelper(host);
    }

    PermissionHelper(T host) {
        this.host = host;
    }

    public T getHost() {
        return host;
    }

    public abstract Context getContext();

    public abstract boolean shouldShowRequestPermissionRationale(String perm);

    public abstract void directRequestPermissions(int requestCode, String... perms);
}
