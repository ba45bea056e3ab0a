// Stand-in for Huawei ML Kit: MLApplicationSetting, the app's identity towards the ML cloud, read from the app
// itself (app id = package name, as RequestHeaders sends it; the signing certificate's SHA-256 fingerprint).
package com.huawei.hms.mlsdk.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MLApplicationSetting {
    private final String appId;
    private final String packageName;
    private final String certFingerprint;

    private MLApplicationSetting(String appId, String packageName, String certFingerprint) {
        this.appId = appId;
        this.packageName = packageName;
        this.certFingerprint = certFingerprint;
    }

    /**
     * Here the app id is the package name and no config file is read, unlike ML Kit, which reads
     * agconnect-services.json. A null context gives empty strings.
     */
    public static MLApplicationSetting fromResource(Context context) {
        if (context == null) {
            return new MLApplicationSetting("", "", "");
        }
        String packageName = context.getPackageName();
        return new MLApplicationSetting(packageName, packageName, fingerprint(context, packageName));
    }

    @SuppressWarnings("deprecation")
    private static String fingerprint(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray())) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCertFingerprint() {
        return certFingerprint;
    }
}
