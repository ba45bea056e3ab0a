// Stand-in for Huawei ML Kit: RequestHeaders, the headers of an ML cloud request (app id, API key, package).
package com.huawei.hms.mlsdk.translate.internal;

import android.content.Context;

import com.huawei.hms.mlsdk.common.MLApplication;

import java.util.HashMap;
import java.util.Map;

public final class RequestHeaders {
    private final Map<String, String> headers;

    private RequestHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static final class Builder {
        public RequestHeaders build() {
            MLApplication app = MLApplication.getInstance();
            Context context = app.getAppContext();
            String packageName = context == null ? "" : context.getPackageName();
            String apiKey = app.getApiKey();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=UTF-8");
            headers.put("appId", packageName);
            headers.put("Authorization", "Bearer " + (apiKey == null ? "" : apiKey));
            headers.put("X-Package-Name", packageName);
            return new RequestHeaders(headers);
        }
    }
}
