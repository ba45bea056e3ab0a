package com.brineria.xgntbkt.aliapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Alipay sign-in, started for result (request 13) by the login dialog; RESULT_OK means the user is
 * authorised. The Alipay SDK here only handles payment and has no sign-in, so it answers
 * RESULT_CANCELED.
 */
public class Alifind extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "支付宝授权登录不可用，请使用微信登录。", Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
