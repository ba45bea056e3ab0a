/*
 * Shows the outcome of a WeChat Pay request and confirms it with the server. The SDK reply reaches
 * onResp through handleIntent from onCreate or onNewIntent; success schedules a querypay request
 * whose reply comes to onResponse, while failure or cancel closes after 500 ms. A confirmed
 * payment records the selected book as listed, resets MainActivity's indices and may show a dialog
 * whose OK path sets a return flag that onResume later uses to close. closeAfterDelay and
 * lastReturnTime stop the back button from scheduling another close within 3 seconds of one.
 */
package com.brineria.xgntbkt.wxapi;

import app.common.text.AudioConverter;
import app.audio.recording.ConfirmDialog;
import app.audio.recording.HttpRequestTask;
import app.extra.jump.common.helper.ReturnFlagHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class WXPayEntryActivity extends Activity
        implements IWXAPIEventHandler, HttpRequestTask.RequestCallback {

    public IWXAPI api;
    public Button backButton;
    public static final int defaultIndex = 0;
    /**
     * Time the last close was scheduled; its starting value of 0 lets the first back tap through.
     */
    public long lastReturnTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_result);
        backButton = findViewById(R.id.ButtonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                // Example: a tap 1200 ms after closeAfterDelay(500) is ignored because that close
                // is already pending, while a tap at 3500 ms schedules an immediate finish.
                if (now - lastReturnTime > 3000) {
                    closeAfterDelay(0);
                }
            }
        });

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only pay replies are handled: 0 is success, -1 an error and -2 a user cancel, and any
        // other code leaves the text and screen unchanged.
        if (baseResp.getType()== ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (baseResp.errCode){
                case 0:
                    //支付成功，前往查询结果
                    backButton.setText("正在支付，请稍候......");
                    // Captured so the delayed runnable can pass this activity as the request
                    // callback.
                    WXPayEntryActivity that = this;
                    // The server query runs 1000 ms after WeChat reports success. The trade number
                    // sent is the stored orderNo.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = AudioConverter.newParams("marketid", "E");
                            params.put("tradeno", MainApp.settings.orderNo);
                            params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));

                            HttpRequestTask currentHttpTask = new HttpRequestTask(
                                    "https://service.example/v3/WXpay/querypay", 9,
                                    params, that);
                            currentHttpTask.executeOnExecutor(Executors.newCachedThreadPool());
                        }
                    }, 1000);
                    break;
                case -1:
                    backButton.setText("支付失败，正在返回。如未能返回请点击。");
                    closeAfterDelay(500);
                    break;
                case -2:
                    backButton.setText("支付取消，正在返回。如未能返回请点击。");
                    closeAfterDelay(500);
                    break;
            }
        }
    }

    /**
     * Posts finish after wait ms on a Handler bound to the calling thread's looper. lastReturnTime
     * is stamped when the close is scheduled, not when it runs, so the 3-second back-button window
     * starts now.
     */
    public final void closeAfterDelay(int wait) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, wait);
        lastReturnTime = System.currentTimeMillis();
    }

    @Override
    public void onResponse(HttpRequestTask httpTask, HttpRequestTask.ResponseData response) {
        if (TextUtils.isEmpty(response.body)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray resultData;
        try {
            resultData = new JSONArray(response.body);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        int status = resultData.optInt(0, -1);
        if (status != 0) {
            // A non-zero status shows the server's own text from element 1, or an empty toast if
            // it is missing.
            Toast.makeText(this, resultData.optString(1, ""),
                    Toast.LENGTH_LONG).show();
            return;
        }
        int selector = resultData.optInt(2, 0);
        if (selector == 9) {
            JSONArray userdata = resultData.optJSONArray(4);
            // Element 4 holds result, showAd flag, title and body in that order; missing entries
            // become empty strings or 0.
            String result = userdata.optString(0, "");
            int showAd = userdata.optInt(1, 0);
            String adTitle = userdata.optString(2, "");
            String adBody = userdata.optString(3, "");

            // Only the exact text SUCCESS counts as paid, and it adds the selected book id to
            // listedIds.
            if (result.equals("SUCCESS")) {
                backButton.setText("支付成功，正在返回。如未能返回请点击。");
                MainApp.settings.listedIds.add(MainApp.settings.selectedGroupId);
                MainActivity mainActivity = (MainActivity) MainApp.activities.get(MainActivity.class.getCanonicalName());
                if (mainActivity != null) {
                    // All of MainActivity's position fields go to -1 before the buy menu title
                    // refreshes; this is skipped when MainActivity is not registered.
                    mainActivity.lessonIndex = mainActivity.chapterIndex = mainActivity.gameIndex = -1;
                    mainActivity.unitIndex = mainActivity.textbookIndex = -1;
                    mainActivity.dictIndex = mainActivity.exerciseIndex = mainActivity.readIndex = -1;
                    mainActivity.unitCursor = mainActivity.speakIndex = mainActivity.cachedUnitIndex = -1;
                    mainActivity.updateBuyMenuTitle();
                }
                // The dialog appears only when showAd is 1 and both texts are non-empty; otherwise
                // the screen closes after 1000 ms.
                if (showAd == 1 && !TextUtils.isEmpty(adTitle) && !TextUtils.isEmpty(adBody)) {
                    new ConfirmDialog(this, adTitle, adBody, ConfirmDialog.ConfirmDialogType.OK_CANCEL,
                            new ConfirmDialog.ConfirmDialogListener() {
                                @Override
                                public void onButtonClick(Dialog dialog, int clickActionId, Object extraData) {
                                    // Action 1 sets the return flag before opening the jump
                                    // target, so onResume closes on the way back. Any other button
                                    // or a cancel closes after 1000 ms, and a plain dismiss does
                                    // nothing.
                                    if (clickActionId == 1) {
                                        ReturnFlagHelper.setReturnFlag(WXPayEntryActivity.this, 1);
                                        ReturnFlagHelper.openJumpTarget(WXPayEntryActivity.this);
                                    } else {
                                        closeAfterDelay(1000);
                                    }
                                }

                                @Override
                                public void onDismiss(Dialog dialog, int clickActionId, Object extraData) {
                                }

                                @Override
                                public void onCancel(Dialog dialog, Object extraData) {
                                    closeAfterDelay(1000);
                                }
                            }, false, true, null).show();
                } else {
                    closeAfterDelay(1000);
                }
            } else {
                backButton.setText("支付出现问题，请稍后再试，点击返回。");
                // Backdating by 3000 ms lets the next back tap pass the check at once: a tap 1 ms
                // later gives a difference of 3001.
                lastReturnTime = System.currentTimeMillis() - 3000;
            }
        } else {
            // An unknown selector toasts and leaves the button text and screen as they are.
            Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the query fails or is cancelled, the button keeps its waiting text and the screen stays
     * until tapped.
     */
    public void onDownloadProgress(String url, int uriValue, int downloadedBytes) {

    }

    public void onRequestFailed(String url) {

    }

    public void onRequestCancelled(String url) {

    }

    @Override
    public void onResume() {
        super.onResume();
        //从对话框打开的页面返回后，清除标记并关闭
        if (ReturnFlagHelper.getReturnFlag(this) == 1) {
            ReturnFlagHelper.setReturnFlag(this, 0);
            closeAfterDelay(500);
        }
    }
}
