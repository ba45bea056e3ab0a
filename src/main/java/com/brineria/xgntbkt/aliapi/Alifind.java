package com.brineria.xgntbkt.aliapi;

import android.app.Activity;
import android.os.Bundle;

import com.alipay.sdk.app.AuthTask;
import com.brineria.xgntbkt.MainApp;

import java.util.Map;

/**
 * Alipay sign-in, started for result (request 13) by the login dialog: asks Alipay to authorise
 * this device on a worker thread; RESULT_OK means the user is authorised ("9000").
 */
public class Alifind extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(() -> {
            Map<String, String> result = new AuthTask(Alifind.this).authV2("scope=auth_user&target_id=" + MainApp.deviceId, true);
            runOnUiThread(() -> {
                setResult("9000".equals(result.get("resultStatus")) ? RESULT_OK : RESULT_CANCELED);
                finish();
            });
        }).start();
    }
}
