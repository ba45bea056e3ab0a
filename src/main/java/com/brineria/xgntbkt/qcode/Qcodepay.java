/*
 * Shows WeChat and Alipay payment QR codes for one price and waits for the user to confirm
 * payment. onCreate sends one code request per provider, and onResponseData draws each QR code
 * once the matching action number (47 or 48) comes back. Each confirm button then sends a status
 * query (action 9 or 12), and a paid order marks the selected group as bought in MainApp.settings
 * and resets MainActivity's indices. The activity then leaves through goBackAfter, either directly
 * or through an optional dialog. If the dialog opens the jump target, a return flag is set, and
 * onResume uses it to close this screen when the user comes back.
 */
package com.brineria.xgntbkt.qcode;

import app.audio.recording.ConfirmDialog;
import app.audio.recording.HttpRequestTask;
import app.common.text.AudioConverter;
import app.extra.jump.common.helper.ReturnFlagHelper;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;
import com.brineria.xgntbkt.utilitis.MathTools;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class Qcodepay extends BaseActivity {

    public ImageView wxCodeImage, aliCodeImage;
    public TextView wxCodeLabel, aliCodeLabel;
    public Button wxCompleteButton, aliCompleteButton;
    /**
     * Fallback for the pid read from a status response, so the service dialog appears only when
     * the server explicitly sends 1.
     */
    public static final int DEFAULT_CODE = 0;
    /**
     * Set from the Alipay code response and sent as tradeno by AliCompleteListener; while null or
     * empty, the confirm tap sends nothing.
     */
    public String aliTradeNo;
    public String wxTradeNo;

    //send a back key press after the delay; it runs on the main thread, so the key goes to this activity directly
    public final void goBackAfter(int milliseconds) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A full down-then-up pair is sent so the back press completes as a normal key
                    // press.
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, milliseconds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcodepay);
        Intent intent = getIntent();
        String price = intent.getStringExtra("saleprice");
        HashMap<String, String> wxParams = new HashMap<>();
        // The selected group id is sent as bookid here and in the status queries, and is the id
        // added to listedIds on success.
        wxParams.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        wxParams.put("marketid", "E");
        wxParams.put("saleprice", price);
        wxParams.put("deviceid", MainApp.deviceId);
        wxParams.put("mobileinfo", MathTools.getMobileInfo());
        // Each request gets its own new cached pool, so the WeChat and Alipay requests do not
        // queue behind each other; the numbers 47 and 48 are how onResponseData tells the two
        // replies apart.
        new HttpRequestTask("https://pay.example/v3/WXpay/getpaycode", 47, wxParams, this)
                .executeOnExecutor(Executors.newCachedThreadPool());
        HashMap<String, String> aliParams = new HashMap<>();
        aliParams.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        aliParams.put("marketid", "E");
        aliParams.put("saleprice", price);
        aliParams.put("deviceid", MainApp.deviceId);
        aliParams.put("mobileinfo", MathTools.getMobileInfo());
        new HttpRequestTask("https://pay.example/v3/ALIpay/getpaycode", 48, aliParams, this)
                .executeOnExecutor(Executors.newCachedThreadPool());
        wxCodeImage = (ImageView) findViewById(R.id.ivWXCode);
        aliCodeImage = (ImageView) findViewById(R.id.ivALICode);
        wxCompleteButton = (Button) findViewById(R.id.btWXComplete);
        aliCompleteButton = (Button) findViewById(R.id.btAliComplete);

        wxCodeLabel = (TextView) findViewById(R.id.tvWXCode);
        aliCodeLabel = (TextView) findViewById(R.id.tvALICode);

        // The button text doubles as state: the listeners only query the payment while the text
        // equals this prompt, and any other text makes a tap go back.
        wxCompleteButton.setText("完成支付后请点击确认");
        wxCompleteButton.setOnClickListener(new WxCompleteListener());
        aliCompleteButton.setText("完成支付后请点击确认");
        aliCompleteButton.setOnClickListener(new AliCompleteListener());

        //hide code images
        wxCodeImage.setVisibility(View.INVISIBLE);
        aliCodeImage.setVisibility(View.INVISIBLE);
        // The images stay hidden and the labels show this waiting text until a valid code response
        // replaces them.
        wxCodeLabel.setText("正在生成付款码");
        aliCodeLabel.setText("正在生成付款码");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is 1 only after the dialog opened the jump target; clearing it before going
        // back keeps later resumes from closing the screen again.
        if (ReturnFlagHelper.getReturnFlag(this) == 1) {
            ReturnFlagHelper.setReturnFlag(this, 0);
            goBackAfter(500);
        }
    }

    @Override
    public void onResponseData(int action, String status, JSONArray items, String url, byte[] rawData) {
        if (action == 47) {
            // The defaults make a missing or non-numeric element fail the check below, so the
            // image stays hidden and the waiting text remains.
            int errorId = items.optInt(0, -1);
            String errorMsg = items.optString(1, "");
            // The trade number is stored before the error check, so it is kept even when the
            // response is rejected.
            wxTradeNo = items.optString(2, "");
            String codeUrl = items.optString(3, "");
            // Both an error id of 0 and a message equal to "success" (case ignored) are required
            // before the code is drawn.
            if (errorId != 0 || !errorMsg.equalsIgnoreCase("success")) {
                return;
            }
            // The provider logo is drawn at the same 400 by 400 size as the code and passed in to
            // be placed on it.
            Bitmap logoBitmap = MathTools.getBitmapFromVectorDrawable(this, R.drawable.ic_wechatg, 400, 400, true);
            Bitmap mBitmap = MathTools.createQRCodewithLogo(codeUrl, 400, 400, "UTF-8", "H", "1", getResources().getColor(R.color.colorBlack), getResources().getColor(android.R.color.transparent), logoBitmap, 0.2F);
            wxCodeImage.setImageBitmap(mBitmap);
            wxCodeImage.setVisibility(View.VISIBLE);
            wxCodeLabel.setText("微信扫码付款");
        } else if (action == 48) {
            int errorId = items.optInt(0, -1);
            String errorMsg = items.optString(1, "");
            aliTradeNo = items.optString(2, "");
            String codeUrl = items.optString(3, "");
            if (errorId != 0 || !errorMsg.equalsIgnoreCase("success")) {
                return;
            }
            Bitmap logoBitmap = MathTools.getBitmapFromVectorDrawable(this, R.drawable.ic_alig, 400, 400, true);
            Bitmap mBitmap = MathTools.createQRCodewithLogo(codeUrl, 400, 400, "UTF-8", "H", "1", getResources().getColor(R.color.colorBlack), getResources().getColor(android.R.color.transparent), logoBitmap, 0.2F);
            aliCodeImage.setImageBitmap(mBitmap);
            aliCodeImage.setVisibility(View.VISIBLE);
            aliCodeLabel.setText("支付宝扫码付款");
        } else if (action == 9) {
            // WeChat status reply: order status, pid, then the dialog title and link; only the
            // exact, case-sensitive "SUCCESS" counts as paid.
            String orderStatus = items.optString(0, "");
            int pid = items.optInt(1, DEFAULT_CODE);
            String serviceTitle = items.optString(2, "");
            String serviceLink = items.optString(3, "");
            if (orderStatus.equals("SUCCESS")) {
                wxCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                // Marking the group as bought and resetting MainActivity's indices to -1 happen
                // before any dialog is shown, so they take effect even if the user cancels it.
                MainApp.settings.listedIds.add(MainApp.settings.selectedGroupId);
                // MainActivity is looked up by class name in the app's activity map, and the reset
                // is skipped when it is not found there.
                MainActivity mainAct = (MainActivity) MainApp.activities.get("com.brineria.xgntbkt.MainActivity");
                if (mainAct != null) {
                    mainAct.lessonIndex = -1;
                    mainAct.chapterIndex = -1;
                    mainAct.gameIndex = -1;
                    mainAct.unitIndex = -1;
                    mainAct.textbookIndex = -1;
                    mainAct.dictIndex = mainAct.exerciseIndex = mainAct.readIndex = mainAct.unitCursor = mainAct.speakIndex = mainAct.cachedUnitIndex = -1;
                    mainAct.updateBuyMenuTitle();
                }
                // The dialog appears only when pid is 1 and both title and link are non-empty;
                // otherwise the screen closes after one second.
                if (pid == 1 && !TextUtils.isEmpty(serviceTitle) && !TextUtils.isEmpty(serviceLink)) {
                    ConfirmDialog mDialog = new ConfirmDialog(Qcodepay.this, serviceTitle, serviceLink, ConfirmDialog.ConfirmDialogType.OK_CANCEL, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onButtonClick(Dialog dialog, int buttonId, Object extra) {
                            // Button 1 sets the return flag before opening the jump target, so
                            // onResume closes this screen when the user returns; any other button
                            // just goes back.
                            if (buttonId == 1) {
                                ReturnFlagHelper.setReturnFlag(Qcodepay.this, 1);
                                ReturnFlagHelper.openJumpTarget(Qcodepay.this);
                            } else {
                                goBackAfter(1000);
                            }
                        }

                        @Override
                        public void onDismiss(Dialog dialog, int buttonId, Object extra) {

                        }

                        @Override
                        public void onCancel(Dialog dialog, Object extra) {
                            goBackAfter(1000);
                        }
                    }, false, true, null);
                    mDialog.show();
                } else {
                    goBackAfter(1000);
                }
            } else {
                // The changed text takes the button out of the prompt state, so the next tap goes
                // back instead of querying again.
                wxCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
            }
        } else if (action == 12) {
            String orderStatus = items.optString(0, "");
            int pid = items.optInt(1, DEFAULT_CODE);
            String serviceTitle = items.optString(2, "");
            String serviceLink = items.optString(3, "");
            // The Alipay query accepts three status strings as paid, unlike the single one checked
            // for WeChat; the rest mirrors the WeChat branch.
            if (orderStatus.equals("TRADE_SUCCESS") || orderStatus.equals("TRADE_FINISHED") || orderStatus.equals("SUCCESS")) {
                aliCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                MainApp.settings.listedIds.add(MainApp.settings.selectedGroupId);
                MainActivity mainAct = (MainActivity) MainApp.activities.get("com.brineria.xgntbkt.MainActivity");
                if (mainAct != null) {
                    mainAct.lessonIndex = -1;
                    mainAct.chapterIndex = -1;
                    mainAct.gameIndex = -1;
                    mainAct.unitIndex = -1;
                    mainAct.textbookIndex = -1;
                    mainAct.dictIndex = mainAct.exerciseIndex = mainAct.readIndex = mainAct.unitCursor = mainAct.speakIndex = mainAct.cachedUnitIndex = -1;
                    mainAct.updateBuyMenuTitle();
                }
                if (pid == 1 && !TextUtils.isEmpty(serviceTitle) && !TextUtils.isEmpty(serviceLink)) {
                    ConfirmDialog mDialog = new ConfirmDialog(Qcodepay.this, serviceTitle, serviceLink, ConfirmDialog.ConfirmDialogType.OK_CANCEL, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onButtonClick(Dialog dialog, int buttonId, Object extra) {
                            if (buttonId == 1) {
                                ReturnFlagHelper.setReturnFlag(Qcodepay.this, 1);
                                ReturnFlagHelper.openJumpTarget(Qcodepay.this);
                            } else {
                                goBackAfter(1000);
                            }
                        }

                        @Override
                        public void onDismiss(Dialog dialog, int buttonId, Object extra) {

                        }

                        @Override
                        public void onCancel(Dialog dialog, Object extra) {
                            goBackAfter(1000);
                        }
                    }, false, true, null);
                    mDialog.show();
                } else {
                    goBackAfter(1000);
                }
            } else {
                aliCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
            }
        }
    }

    /**
     * Sends the WeChat status query (action 9), whose reply is handled in onResponseData; once the
     * text has changed, a tap backs out of the activity.
     */
    public class WxCompleteListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Button button = (Button) view;
            String label = button.getText().toString();
            if (label.equals("完成支付后请点击确认")) {
                // No query is sent until a code response has supplied a non-empty trade number, so
                // early taps do nothing.
                if (wxTradeNo != null && wxTradeNo.length() > 0) {
                    // The query carries marketid, the trade number and the same bookid used for
                    // the code request.
                    HashMap<String, String> params = AudioConverter.newParams("marketid", "E");
                    params.put("tradeno", wxTradeNo);
                    params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
                    new HttpRequestTask("https://pay.example/v3/WXpay/querypay", 9, params, Qcodepay.this).executeOnExecutor(Executors.newCachedThreadPool());
                }
            } else {
                // A zero delay still posts the back press to run after this click handler returns.
                goBackAfter(0);
            }
        }
    }

    /**
     * Alipay counterpart of WxCompleteListener, using aliTradeNo and action 12.
     */
    public class AliCompleteListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Button button = (Button) view;
            String label = button.getText().toString();
            if (label.equals("完成支付后请点击确认")) {
                if (aliTradeNo != null && aliTradeNo.length() > 0) {
                    HashMap<String, String> params = AudioConverter.newParams("marketid", "E");
                    params.put("tradeno", aliTradeNo);
                    params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
                    new HttpRequestTask("https://pay.example/v3/ALIpay/querypay", 12, params, Qcodepay.this).executeOnExecutor(Executors.newCachedThreadPool());
                }
            } else {
                goBackAfter(0);
            }
        }
    }

}
