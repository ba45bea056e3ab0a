// Stand-in for androidx.core ContextCompat, renamed copy: checkSelfPermission.
package compat.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        // Has no null check on permission, unlike androidx, which throws for null.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
