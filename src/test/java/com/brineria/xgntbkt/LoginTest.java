package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import backend.Store;

import com.brineria.xgntbkt.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    @After
    public void unseenDevice() {
        AppRun.newDevice();
        AppRun.server.store().newUserLoginMode = Store.LOGIN_NORMAL;
        AppRun.server.store().wechatAccount = "wx-account-" + java.util.UUID.randomUUID();
    }

    private static int alreadyLogin() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE).getInt("AlreadyLogin", 0);
    }

    /** A new device the server asks for WeChat login: agrees to the terms, then logs in with this choice of the login dialog. */
    private static SplashActivity logInFromTheStartWith(int choice) {
        AppRun.server.store().newUserLoginMode = Store.LOGIN_WECHAT;
        SplashActivity splash = AppRun.startSplash();
        AppRun.agreeTerms();
        Dialog login = AppRun.waitForDialog("请先用微信登录");
        login.findViewById(choice).performClick();
        login.findViewById(R.id.cbAgree).performClick();
        login.findViewById(R.id.btLogin).performClick();
        return splash;
    }

    /** The server asks a new device for WeChat login: the login dialog, WeChat's authorisation, then home. */
    @Test
    public void wechatSignInFromTheStart() {
        SplashActivity splash = logInFromTheStartWith(R.id.rbWX);

        int requestCode = shadowOf(splash).peekNextStartedActivityForResult().requestCode;
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, AppRun.nextStarted()).setup();
        AppRun.clickText(entry.get().findViewById(R.id.container), "微信账号授权");
        entry.newIntent(AppRun.nextStarted()); // WeChat's answer comes back to the entry activity
        assertTrue(entry.get().isFinishing());
        shadowOf(splash).callOnActivityResult(requestCode, shadowOf(entry.get()).getResultCode(), shadowOf(entry.get()).getResultIntent());

        MainActivity main = AppRun.followToMain(splash);
        assertEquals("HOME", main.pageHolder.TAG);
        assertEquals(1, alreadyLogin());
        assertEquals(AppRun.server.store().userForDevice(MainApp.deviceId).id, MainApp.settings.selectedLessonId);
    }

    /** The Alipay choice of the login dialog: Alipay's authorisation, then home. */
    @Test
    public void alipaySignInFromTheStart() {
        SplashActivity splash = logInFromTheStartWith(R.id.rbALI);

        int requestCode = shadowOf(splash).peekNextStartedActivityForResult().requestCode;
        ActivityController<com.brineria.xgntbkt.aliapi.Alifind> alipay = Robolectric.buildActivity(com.brineria.xgntbkt.aliapi.Alifind.class, AppRun.nextStarted()).setup();
        AppRun.waitUntil(() -> alipay.get().isFinishing());
        shadowOf(splash).callOnActivityResult(requestCode, shadowOf(alipay.get()).getResultCode(), shadowOf(alipay.get()).getResultIntent());

        MainActivity main = AppRun.followToMain(splash);
        assertEquals("HOME", main.pageHolder.TAG);
        assertEquals(1, alreadyLogin());
    }

    /** userlogin2 answers 95: the QR code dialog shows WeChat's code, the scan logs the device in. */
    @Test
    public void qrCodeLoginFromTheStart() {
        AppRun.server.store().newUserLoginMode = Store.LOGIN_QR;
        SplashActivity splash = AppRun.startSplash();
        AppRun.agreeTerms();

        MainActivity main = AppRun.followToMain(splash);
        assertEquals("HOME", main.pageHolder.TAG);
        assertEquals(1, alreadyLogin());
        Dialog code = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.ivQRCode) != null).findFirst().get();
        assertNotNull(((ImageView) code.findViewById(R.id.ivQRCode)).getDrawable());
        assertEquals("扫码完成前请勿退出此页面", ((TextView) code.findViewById(R.id.tvTitle)).getText().toString());
    }

    /** Without the agreement ticked the dialog refuses; ticked, its code-login link logs in by QR code. */
    @Test
    public void loginDialogRefusesUntilTermsAreTicked() {
        AppRun.server.store().newUserLoginMode = Store.LOGIN_WECHAT;
        SplashActivity splash = AppRun.startSplash();
        AppRun.agreeTerms();
        Dialog login = AppRun.waitForDialog("请先用微信登录");
        login.findViewById(R.id.rbWX).performClick();
        login.findViewById(R.id.btLogin).performClick();
        login.findViewById(R.id.tvCodeLogin).performClick();

        assertEquals("请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        login.findViewById(R.id.cbAgree).performClick();
        login.findViewById(R.id.tvCodeLogin).performClick();
        assertFalse(login.isShowing());
        assertEquals("HOME", AppRun.followToMain(splash).pageHolder.TAG);
        assertEquals(1, alreadyLogin());
    }

    /** Another device: a new device id and an app that has stored nothing yet, started as a new user would. */
    private static MainActivity startOnAnotherDevice() {
        AppRun.newDevice();
        RuntimeEnvironment.getApplication().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE).edit().clear().commit();
        RuntimeEnvironment.getApplication().onCreate();
        SplashActivity splash = AppRun.startSplash();
        AppRun.agreeTerms();
        return AppRun.followToMain(splash);
    }

    /** A new process on the same device: the application reads its saved settings again, then the program starts. */
    private static MainActivity restart() {
        RuntimeEnvironment.getApplication().onCreate();
        return AppRun.followToMain(AppRun.startSplash());
    }

    /** Restoring purchases in MainActivity (request 95, as the restore dialog sends it): WeChat's QR code, then the pay-record picker. */
    private static Dialog restorePurchases(MainActivity main) {
        new HttpRequestTask("https://app.vendor.example/v3/WXpay/qrcode", 95, new HashMap<>(), main)
                .executeOnExecutor(TaskExecutors.taskExecutor);
        return AppRun.waitForDialog("付费记录");
    }

    private static int recordCount(Dialog picker) {
        ListView records = picker.findViewById(R.id.lvPayBook);
        return records.getAdapter() == null ? 0 : records.getAdapter().getCount() - records.getHeaderViewsCount();
    }

    /**
     * A book paid on one device is restored on a second one signed in with the same WeChat account, which then starts as
     * the payer; a third device may not use the record, and cancelling the picker there keeps its own user.
     */
    @Test
    public void restoreGivesTheBookPaidOnAnotherDeviceOfTheSameWechatAccount() {
        MainActivity first = startOnAnotherDevice();
        first.openBook(MainApp.settings.selectedLessonId, 101, "新概念英语第一册", "上册", false);
        AppRun.waitForDialog("您尚未购买");
        first.drawerLayout.openDrawer(first.navView);
        AppRun.clickText(first.navView, "激活使用");
        AppRun.waitUntil(() -> first.pageHolder instanceof com.brineria.xgntbkt.columns.goBuy
                && "￥28.00".equals(((TextView) first.pageHolder.rootView.findViewById(R.id.tvNewprice)).getText().toString()));
        ((com.brineria.xgntbkt.columns.goBuy) first.pageHolder).wxPayButton.performClick();
        AppRun.nextStarted();
        AppRun.server.store().setTradePaid(MainApp.settings.orderNo);
        int payer = MainApp.settings.selectedLessonId;
        restorePurchases(first).findViewById(R.id.btCancel).performClick();

        MainActivity second = startOnAnotherDevice();
        Dialog picker = restorePurchases(second);
        assertEquals(1, recordCount(picker));
        ListView records = picker.findViewById(R.id.lvPayBook);
        records.performItemClick(records.getChildAt(1), 1, 1);
        picker.findViewById(R.id.btLogin).performClick();
        assertEquals(payer, MainApp.settings.selectedLessonId);
        assertEquals(101, MainApp.settings.selectedGroupId);
        assertTrue(MainApp.settings.isListed());
        AppRun.waitUntil(() -> AppRun.server.store().userForDevice(MainApp.deviceId).id == payer);
        assertEquals("HOME", restart().pageHolder.TAG);
        assertEquals(payer, MainApp.settings.selectedLessonId);

        MainActivity third = startOnAnotherDevice();
        int own = MainApp.settings.selectedLessonId;
        picker = restorePurchases(third);
        records = picker.findViewById(R.id.lvPayBook);
        assertFalse(records.getChildAt(1).findViewById(R.id.rbSelect).isEnabled());
        records.performItemClick(records.getChildAt(1), 1, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("本应用按设备授权"));
        picker.findViewById(R.id.btCancel).performClick();
        assertEquals("HOME", restart().pageHolder.TAG);
        assertEquals(own, MainApp.settings.selectedLessonId);
        assertEquals(own, AppRun.server.store().userForDevice(MainApp.deviceId).id);
    }

    /** A WeChat account whose users paid nothing has no records to restore. */
    @Test
    public void restoreWithAWechatAccountThatPaidNothingGivesNoBook() {
        Dialog picker = restorePurchases(startOnAnotherDevice());
        assertEquals(0, recordCount(picker));
        assertEquals("您没有付费记录，无需重新登录。", ((TextView) picker.findViewById(R.id.tvTitle)).getText().toString());
        picker.findViewById(R.id.btLogin).performClick();
        assertFalse(MainApp.settings.isListed());
    }
}
