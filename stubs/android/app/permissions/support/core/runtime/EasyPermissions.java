// Stand-in for EasyPermissions 3.0.0 (pub.devrel), renamed copy: EasyPermissions' request and
// result-dispatch entry points.
package app.permissions.support.core.runtime;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import permissions.library.core.PermissionCallbacks;
import permissions.library.core.PermissionRequest;
import permissions.library.core.helper.PermissionHelper;

public class EasyPermissions {
    private EasyPermissions() {
    }

    /**
     * When every permission is already held, reports them granted at once to the host; otherwise
     * asks the platform, which prompts only for those not yet granted, and the answer comes back
     * through the host's onRequestPermissionsResult.
     */
    public static void requestPermissions(PermissionRequest request) {
        PermissionHelper<?> helper = request.getHelper();
        String[] perms = request.getPerms();
        if (hasPermissions(helper.getContext(), perms)) {
            int[] grantResults = new int[perms.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(request.getRequestCode(), perms, grantResults, helper.getHost());
            return;
        }
        helper.directRequestPermissions(request.getRequestCode(), perms);
    }

    /** Splits the results and hands them to each receiver that is a PermissionCallbacks. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }

    private static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (context.checkPermission(perm, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
