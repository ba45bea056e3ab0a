// Stand-in for Huawei ML Kit: MLApplication, the process-wide holder of the cloud API key.
package com.huawei.hms.mlsdk.common;

import android.content.Context;

public class MLApplication {
    private static final MLApplication INSTANCE = new MLApplication();

    private volatile String apiKey;

    private MLApplication() {
    }

    public static MLApplication getInstance() {
        return INSTANCE;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    /** The token of the ML cloud's Authorization header: the API key the app set. */
    public String getAuthorizationToken() {
        return apiKey;
    }

    /** Settings given at initialisation; the app gives none, so callers read them from the app (fromResource). */
    public MLApplicationSetting getAppSetting() {
        return null;
    }

    /** The running application (the SDK finds it itself; no init call is needed). */
    public Context getAppContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public String getAppName() {
        return "[DEFAULT]";
    }

    public String getUniqueKey() {
        Context context = getAppContext();
        return getAppName() + "|" + (context == null ? "" : context.getPackageName());
    }
}
