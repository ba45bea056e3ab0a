// Stand-in for EasyPermissions 3.0.0 (pub.devrel), renamed copy: EasyPermissions.PermissionCallbacks.
package permissions.library.core;

import java.util.List;

public interface PermissionCallbacks {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);
}
