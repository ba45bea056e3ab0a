// Stand-in for Huawei ML Kit: GrsUtils, the route service that names the ML cloud's addresses (one here, pointed
// at the backend stand-in by MainApp.mapUrl when app.server is set).
package com.huawei.hms.ml.grs;

import android.content.Context;

import com.brineria.xgntbkt.MainApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GrsUtils {
    public static final String ML_CLOUD = "https://ml-api.hms.example/";

    private GrsUtils() {
    }

    public static List<String> getUrls(Context context, boolean useDefault) {
        return Collections.singletonList(MainApp.mapUrl(ML_CLOUD));
    }

    /** Gives each address a scheme (https when it has none) and a closing slash. */
    public static List<String> addHttpsHeaders(List<String> urls) {
        List<String> out = new ArrayList<>();
        if (urls == null) {
            return out;
        }
        for (String url : urls) {
            if (url == null || url.isEmpty()) {
                continue;
            }
            String full = url.contains("://") ? url : "https://" + url;
            out.add(full.endsWith("/") ? full : full + "/");
        }
        return out;
    }
}
