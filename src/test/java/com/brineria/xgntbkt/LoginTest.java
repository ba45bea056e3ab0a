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

    /**
     * Restoring purchases in MainActivity (request 95, as the restore dialog sends it): the WeChat QR code, then the
     * picker lists the account's two pay records; the one used on two other devices is refused, the other opens.
     */
    @Test
    public void restorePurchasesPicksARecordAndOpensItsBook() {
        SplashActivity splash = AppRun.startSplash();
        AppRun.agreeTerms();
        MainActivity main = AppRun.followToMain(splash);
        new HttpRequestTask("https://app.vendor.example/v3/WXpay/qrcode", 95, new HashMap<>(), main)
                .executeOnExecutor(TaskExecutors.taskExecutor);

        Dialog picker = AppRun.waitForDialog("下册");
        ListView records = picker.findViewById(R.id.lvPayBook);
        assertEquals(2, records.getAdapter().getCount() - records.getHeaderViewsCount());
        assertFalse(records.getChildAt(2).findViewById(R.id.rbSelect).isEnabled());
        records.performItemClick(records.getChildAt(2), 2, 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("本应用按设备授权"));
        records.performItemClick(records.getChildAt(1), 1, 1);
        picker.findViewById(R.id.btLogin).performClick();

        assertEquals(20001, MainApp.settings.selectedLessonId);
        assertEquals(101, MainApp.settings.selectedGroupId);
        assertTrue(MainApp.settings.isListed());
        assertEquals("新概念英语第一册", ((TextView) main.findViewById(R.id.tvBarTitle)).getText().toString());
        AppRun.waitUntil(() -> "HOME".equals(main.pageHolder.TAG));
    }
}
