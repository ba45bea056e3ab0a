// Stand-in for EasyPermissions 3.0.0 (pub.devrel), renamed copy: PermissionRequest, built through its
// full constructor (the trailing argument of the library's synthetic constructor is always null).
package permissions.library.core;

import permissions.library.core.helper.PermissionHelper;

/**
 * Only the helper, perms and request code can be read back here; the library also exposes the
 * rationale, button texts and theme.
 */
public final class PermissionRequest {
    private final PermissionHelper<?> helper;
    private final String[] perms;
    private final int requestCode;
    private final String rationale;
    private final String positiveButtonText;
    private final String negativeButtonText;
    private final int theme;

    public PermissionRequest(PermissionHelper<?> helper, String[] perms, int requestCode, String rationale,
                             String positiveButtonText, String negativeButtonText, int theme, Void unused) {
        this.helper = helper;
        this.perms = perms.clone();
        this.requestCode = requestCode;
        this.rationale = rationale;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.theme = theme;
    }

    public PermissionHelper<?> getHelper() {
        return helper;
    }

    public String[] getPerms() {
        return perms.clone();
    }

    public int getRequestCode() {
        return requestCode;
    }
}
