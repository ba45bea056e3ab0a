/*
 * Runs when the user declines the permission prompt: shows a short toast that updates cannot be
 * downloaded, then closes the dialog held by the sysInfo screen.
 */
package app.pattern.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brineria.xgntbkt.columns.settings.sysInfo;

public class PermissionDeniedListener implements DialogInterface.OnClickListener {
    public final sysInfo settings;

    public PermissionDeniedListener(sysInfo settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(settings.activity, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
        settings.dialog.dismiss();
    }
}
