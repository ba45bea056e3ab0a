/*
 * Asks for permission to install packages on Android O and later, and reports the outcome through
 * the static sListener, which the caller sets before starting the activity. A grant reports
 * success at once. A denial shows a dialog that leads to the system unknown-sources settings
 * screen, and the activity reports the result when the user returns from it. Declining or
 * cancelling the dialog reports failure. Below O the activity finishes straight away and calls
 * neither listener method.
 */
package com.brineria.xgntbkt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class AndroidOPermissionActivity extends AppCompatActivity {

    /**
     * Static, so the caller can set it before launching; onDestroy clears it, so each launch must
     * set it again.
     */
    public static AndroidOInstallPermissionListener sListener;
    /**
     * Kept so the button handlers can dismiss the dialog that showDialog created.
     */
    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below O no permission is requested and the listener is not called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finish();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 2);//权限请求的识别码

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference, so a later launch cannot call a listener left over from this
        // one.
        sListener = null;
    }


    /**
     * One of these is called when the grant, the dialog or the settings screen settles the
     * outcome.
     */
    public interface AndroidOInstallPermissionListener {
        /**
         * 成功授权
         */
        void permissionSuccess();

        /**
         * 授权失败
         */
        void permissionFail();
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches only the request made in onCreate with code 2.
        if (requestCode == 2) {
            // An empty grantResults, as from an interrupted request, counts as a denial and shows
            // the dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//同意权限申请
                if (sListener != null) {
                    sListener.permissionSuccess();
                }
                this.finish();
            } else { //拒绝权限申请
                // A denial is not reported yet; the dialog decides between opening settings and
                // failing.
                showDialog();
            }
        }
    }


    private void showDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("为了正常升级APP，请点击设置按钮，允许安装未知来源应用，本功能仅限用于本APP版本更新。");
        dialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void onClick(DialogInterface dialog, int which) {
                // The activity stays open after the dialog is dismissed, so onActivityResult can
                // report the settings outcome.
                startInstallPermissionSettingActivity();
                mAlertDialog.dismiss();
            }
        });


        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (sListener != null) {
                    sListener.permissionFail();
                }
                mAlertDialog.dismiss();
                AndroidOPermissionActivity.this.finish();
            }
        });

        // Covers the back key; dismiss() from the buttons does not fire onCancel, so failure is
        // reported only once.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (sListener != null) {
                    sListener.permissionFail();
                }
                AndroidOPermissionActivity.this.finish();
            }
        });

        // Assigned before show() so the click handlers can reach the dialog through mAlertDialog.
        mAlertDialog = dialog.create();
        mAlertDialog.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // The package: URI opens the settings entry for this app alone.
        Uri packAgeURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packAgeURI);
        // The screen's resultCode is not used; onActivityResult reads canRequestPackageInstalls
        // instead.
        startActivityForResult(intent, 3);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or leaving settings without allowing installs, is reported as
        // failure. The activity finishes either way.
        if (requestCode == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()) {
            if (sListener != null) sListener.permissionSuccess();
        } else {
            if (sListener != null) {
                sListener.permissionFail();
            }
        }
        this.finish();
    }


}
