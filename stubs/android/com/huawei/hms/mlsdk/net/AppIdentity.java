// Stand-in for Huawei ML Kit: AppIdentity, the identity of this device and app sent with model queries
// (the Android id of the device, as the app's context gives it).
package com.huawei.hms.mlsdk.net;

import android.content.Context;
import android.provider.Settings;

import com.huawei.hms.mlsdk.common.MLApplication;

public final class AppIdentity {
    private AppIdentity() {
    }

    public static String getIdentity() {
        Context context = MLApplication.getInstance().getAppContext();
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
