/*
 * Activity that shows the outcome of a payment attempt and confirms it with the server. onCreate
 * reads the RESULT extra. For "9000" it runs a five-second countdown and then posts a query tagged
 * with request id 12; onResponse parses the JSON array reply and either records the purchase or
 * reports a problem. The l_time field is shared by finishAfterDelay, the back button and the
 * failure branch, so a tap closes the page only when more than 3000 ms have passed since l_time.
 * onResume closes the page when a flag set before an external jump is still present.
 */
package com.brineria.xgntbkt.aliapi;

import app.audio.recording.AppConfig;
import app.audio.recording.ConfirmDialog;
import app.audio.recording.HttpRequestTask;
import app.extra.jump.common.helper.ReturnFlagHelper;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class Alipayresult extends AppCompatActivity implements HttpRequestTask.RequestCallback {
    public Button statusButton;
    public CountDownTimer countDownTimer;
    /**
     * Milliseconds timestamp that gates the back button; finishAfterDelay sets it to now, so taps
     * within the next 3000 ms are ignored.
     */
    public long l_time;
    /**
     * The reply is a JSON array: element 0 is a status code, element 1 a message, element 2 the
     * request id, and element 4 a nested array holding the payment status, a confirm flag, a title
     * and a text.
     */
    @Override public void onResponse(HttpRequestTask task, HttpRequestTask.ResponseData response) {
        JSONArray jsonObject;
        if(TextUtils.isEmpty(response.body)) {
            Toast.makeText(this,"服务器数据为空。",Toast.LENGTH_LONG).show(); return;
        }
        try {
            jsonObject = new JSONArray(response.body);
        } catch (JSONException e) {
            Toast.makeText(this,"解析数据错误。",Toast.LENGTH_LONG).show(); e.printStackTrace(); return;
        }
        // A missing code defaults to -1, so a malformed reply is treated as an error, and element
        // 1 is shown as the message.
        int code = jsonObject.optInt(0, -1);
        if (code != 0) {
            Toast.makeText(this,jsonObject.optString(1, ""),Toast.LENGTH_LONG).show(); return;
        }
        int com = jsonObject.optInt(2, 0);
        if(com == 12) {
            jsonObject = jsonObject.optJSONArray(4);
            String status = jsonObject.optString(0, "");
            int  confirm = jsonObject.optInt(1, 0);
            String confirmTitle = jsonObject.optString(2, "");
            String confirmText = jsonObject.optString(3, "");
            // Only these three status strings count as success; any other value, including the
            // empty default, takes the failure branch.
            if (status.equals("TRADE_SUCCESS") || status.equals("TRADE_FINISHED")  || status.equals("SUCCESS")) {
                statusButton.setText("支付成功，正在返回。如未能返回请点击。");

                AppConfig con = MainApp.settings;
                // Records the purchased group id in the settings, whether or not the main activity
                // is found below.
                con.listedIds.add(con.selectedGroupId);
                // The main activity is looked up by class name in the app's registry; when it is
                // absent, only the settings change.
                MainActivity mm = (MainActivity) MainApp.activities.get("com.brineria.xgntbkt.MainActivity");
                if (mm != null) {
                    // Every index is set to -1 before the buy menu title is refreshed.
                    mm.lessonIndex = -1; mm.chapterIndex = -1; mm.gameIndex = -1; mm.unitIndex = -1; mm.textbookIndex = -1;
                    mm.dictIndex = mm.exerciseIndex = mm.readIndex = mm.unitCursor = mm.speakIndex = mm.cachedUnitIndex = -1;
                    mm.updateBuyMenuTitle();
                }
                // The dialog appears only when the flag is 1 and both strings are non-empty;
                // otherwise the page closes after 1000 ms.
                if (confirm == 1 && !TextUtils.isEmpty(confirmTitle) && !TextUtils.isEmpty(confirmText)) {
                    String finalConfirmTitle = confirmTitle;
                    String finalConfirmText = confirmText;
                    new ConfirmDialog(this,finalConfirmTitle, finalConfirmText, ConfirmDialog.ConfirmDialogType.OK_CANCEL, new ConfirmDialog.ConfirmDialogListener() {
                        @Override public void onButtonClick(Dialog dialog, int result, Object object) {
                            // A result of 1 starts the external jump; any other result, and a
                            // cancel, closes the page after 1000 ms.
                            if (result == 1) {
                                // Mark the pending jump so onResume closes this page on return
                                ReturnFlagHelper.setReturnFlag(Alipayresult.this,1);
                                ReturnFlagHelper.openJumpTarget(Alipayresult.this);
                            } else {
                                finishAfterDelay(1000);
                            }
                        }
                        @Override public void onCancel(Dialog dialog, Object object) {
                            finishAfterDelay(1000);
                        }
                        @Override public void onDismiss(Dialog dialog, int result, Object object) {
                        }
                    }, false, true, null).show();
                }
                else finishAfterDelay(1000);
            }
            else {
                statusButton.setText("支付出现问题，请稍后再试，点击返回。");
                // Let the back button work right away
                l_time = System.currentTimeMillis() - 3000;
            }
        } else Toast.makeText(this,"服务器获取数据错误。",Toast.LENGTH_LONG).show();
    }
    /**
     * Posts finish() after the delay and stamps l_time. For example, after finishAfterDelay(1000)
     * at time t, a tap at t+2000 is ignored, while a tap at t+3500 calls finishAfterDelay(0).
     */
    public final void finishAfterDelay(int delay) {
        new Handler().postDelayed(new Runnable() { @Override public void run() { finish(); } }, delay);
        l_time = System.currentTimeMillis();
    }
    public void onUrl(String url) {}
    public void onCookies(String cookies) {}
    public static final int placeholderIndex = 0;
    public void onProgress(String str, int arg2, int arg3) {}
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipayresult);
        statusButton = findViewById(R.id.ButtonBack);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                long ll = System.currentTimeMillis();
                // The comparison is strictly greater, so a tap exactly 3000 ms after l_time is
                // still ignored.
                if (ll - l_time > 3000) {
                    finishAfterDelay(0);
                }
            }
        });
        countDownTimer = null;
        String result = getIntent().getStringExtra("RESULT");
        // TextUtils.equals accepts null, so a missing extra falls into the failure branch instead
        // of throwing.
        if(TextUtils.equals(result, "9000")) {
            statusButton.setText("正在支付，请稍候......");
            countDownTimer = new CountDownTimer(5000, 1000) {
                @Override public void onTick(long millisUntilFinished) {
                    // The remaining time is truncated to whole seconds; 4999 ms shows as 4.
                    int countdown = (int) (millisUntilFinished / 1000);
                    String textStr = "正在确认支付，请稍候（" + String.valueOf(countdown) + "）秒，不要退出本页面。";
                    statusButton.setText(textStr);
                }
                @Override public void onFinish() {
                    // The query sends the stored order number and the selected group id, which are
                    // the same values recorded on success.
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("marketid", "E");
                    postData.put("tradeno", MainApp.settings.orderNo);
                    postData.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
                    String queryURL = "https://api.payservice.example/v3/ALIpay/querypay";
                    // Request id 12 must match the check of element 2 in onResponse, or the
                    // reply is reported as a server data error.
                    HttpRequestTask requestTask = new HttpRequestTask(queryURL, 12, postData, Alipayresult.this);
                    // A new cached pool is created for each query.
                    ExecutorService threadPool = Executors.newCachedThreadPool();
                    requestTask.executeOnExecutor(threadPool, new String[0]);
                }
            }.start();
        } else {
            statusButton.setText("支付失败，正在返回。如未能返回请点击。");
            finishAfterDelay(500);
        }
    }
    @Override public void onDestroy() {
        super.onDestroy();
        // Cancelling here prevents onFinish from sending the query after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
    @Override public void onResume() {
        super.onResume();
        // Back from the external jump: clear the flag and close
        if(ReturnFlagHelper.getReturnFlag(this)==1) {
            ReturnFlagHelper.setReturnFlag(this,0);
            finishAfterDelay(500);
        }
    }
}
