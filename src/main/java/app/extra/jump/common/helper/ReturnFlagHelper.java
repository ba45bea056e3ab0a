package app.extra.jump.common.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;

/**
 * The pay pages' return flag: set to 1 before the page sends the user out to another app, so that
 * its onResume, on the way back, clears it and closes the page. Kept in the prefs file
 * YYTXGNShareFiles under "ReturnFlag".
 */
public final class ReturnFlagHelper {
    private ReturnFlagHelper() {
    }

    public static int getReturnFlag(Context context) {
        return context.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE)
                .getInt("ReturnFlag", 0);
    }

    public static void setReturnFlag(Context context, int flag) {
        context.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE)
                .edit().putInt("ReturnFlag", flag).apply();
    }

    /** Opens the app's page in the Android app market, as goBuy's 打分支持 does. */
    public static void openJumpTarget(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainApp.packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
