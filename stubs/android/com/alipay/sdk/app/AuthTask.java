// Stand-in for the Alipay SDK's AuthTask: Alipay sign-in (the Alipay app is absent here) answers authorised, with a fresh auth code.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthTask {
    public AuthTask(Activity activity) {
    }

    /** Like the real call, blocks its (worker) thread and answers the Alipay result map. */
    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("result", "success=true&result_code=200&auth_code=" + UUID.randomUUID().toString().replace("-", ""));
        result.put("memo", "");
        return result;
    }
}
