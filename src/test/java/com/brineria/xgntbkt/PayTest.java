/*
 * Checks the purchase page for book 101 and its three payment routes against orders recorded in
 * the test server's store. Before each test, a new device passes the splash with the terms agreed
 * and opens the book unpaid. It then waits for the not-bought dialog, opens 激活使用 from the drawer
 * and waits until the ￥28.00 price shows. Each test starts the result activity from the intent the
 * page launched, then checks its button text, the recorded order and settings.isListed(). After
 * each test, both payment flags are cleared and the device is reset, so a paid state does not
 * reach later tests.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import backend.Data;
import backend.Store;

import com.alipay.sdk.app.AlipayStandIn;
import com.brineria.xgntbkt.aliapi.Alipayresult;
import com.brineria.xgntbkt.columns.goBuy;
import com.brineria.xgntbkt.qcode.Qcodepay;
import com.brineria.xgntbkt.wxapi.WXPayEntryActivity;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.openapi.WXPayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private MainActivity main;
    private goBuy page;

    /** A new user (new device) chooses book 101 as selectBook does, then taps 激活使用 in the drawer. */
    @Before
    public void openGoBuy() {
        AppRun.newDevice();
        main = AppRun.followToMain(startSplashAgreeing());
        // The edition comes from the server's data for book 101, so the call matches that data
        // rather than a fixed value.
        main.openBook(MainApp.settings.selectedLessonId, 101, Data.str(AppRun.server.data().book(101), "edition"), "上册", false);
        AppRun.waitForDialog("您尚未购买");
        main.drawerLayout.openDrawer(main.navView);
        AppRun.clickText(main.navView, "激活使用");
        // Waiting for ￥28.00 in tvNewprice means the price has loaded, not just that the page
        // opened.
        AppRun.waitUntil(() -> main.pageHolder instanceof goBuy
                && "￥28.00".equals(((TextView) main.pageHolder.rootView.findViewById(R.id.tvNewprice)).getText().toString()));
        page = (goBuy) main.pageHolder;
    }

    @After
    public void leaveNothingPaid() {
        // Both flags are static, so they persist across tests unless cleared here.
        WXPayStandIn.paidForTests = false;
        AlipayStandIn.paidForTests = false;
        AppRun.newDevice();
    }

    private static SplashActivity startSplashAgreeing() {
        SplashActivity splash = AppRun.startSplash();
        AppRun.agreeTerms();
        return splash;
    }

    private Store.Order lastOrder() {
        return AppRun.server.store().order(MainApp.settings.orderNo);
    }

    @Test
    public void wechatPayAnswersUnpaid() {
        page.wxPayButton.performClick();
        // The click starts WXPayEntryActivity. Its intent from nextStarted is built into a running
        // activity so its result button can be read.
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, AppRun.nextStarted()).setup().get();

        assertEquals("支付取消，正在返回。如未能返回请点击。", result.backButton.getText().toString());
        // payType values in these tests are 0 for WeChat Pay in the app, 1 for Alipay, and 2 and 3
        // for the WeChat and Alipay codes. Prices are in cents, so ￥28.00 is 2800.
        assertEquals(0, lastOrder().payType);
        assertEquals(2800, lastOrder().price);
        assertFalse(MainApp.settings.isListed());
    }

    @Test
    public void alipayAnswersUnpaid() {
        page.aliPayButton.performClick();
        Intent answer = AppRun.nextStarted();
        Alipayresult result = Robolectric.buildActivity(Alipayresult.class, answer).setup().get();

        assertEquals("6001", answer.getStringExtra("RESULT"));
        assertEquals("支付失败，正在返回。如未能返回请点击。", result.statusButton.getText().toString());
        assertEquals(1, lastOrder().payType);
        assertFalse(MainApp.settings.isListed());
    }

    @Test
    public void qrCodePayShowsBothCodesAndBothQueriesAnswerUnpaidThenGoesBack() {
        page.codePayButton.performClick();
        Qcodepay pay = Robolectric.buildActivity(Qcodepay.class, AppRun.nextStarted()).setup().get();
        // Both labels must show their text before the complete buttons are pressed.
        AppRun.waitUntil(() -> "微信扫码付款".contentEquals(pay.wxCodeLabel.getText()) && "支付宝扫码付款".contentEquals(pay.aliCodeLabel.getText()));

        pay.wxCompleteButton.performClick();
        pay.aliCompleteButton.performClick();
        // Each query is awaited on its own until its button shows the failure text.
        for (Button b : new Button[] {pay.wxCompleteButton, pay.aliCompleteButton}) {
            AppRun.waitUntil(() -> "支付出现问题，请稍后再试，点击返回。".contentEquals(b.getText()));
        }
        // Each code payment has its own trade number, recorded with payType 2 for WeChat and 3 for
        // Alipay.
        assertEquals(2, AppRun.server.store().order(pay.wxTradeNo).payType);
        assertEquals(3, AppRun.server.store().order(pay.aliTradeNo).payType);
        assertFalse(MainApp.settings.isListed());
        // the button now reads 点击返回: the page goes back
        pay.wxCompleteButton.performClick();
        AppRun.waitUntil(pay::isFinishing);
    }

    /** History says there are none; a trade the test marks paid unlocks the book, changes the menu and shows in it. */
    @Test
    public void historyEmptyUntilAPaidTradeThenListsIt() {
        TabLayout tabs = page.rootView.findViewById(R.id.tbLayout);
        // Tab 1 is the order history. With no orders it reports none in a toast.
        tabs.getTabAt(1).select();
        AppRun.waitUntil(() -> "您没有任何历史订单。".equals(ShadowToast.getTextOfLatestToast()));
        tabs.getTabAt(0).select();
        assertEquals("购买", main.backMenuItem.getTitle().toString());

        // Once payByWeChat has run, settings report the book listed and the back menu item changes
        // from 购买 to 首页.
        AppRun.payByWeChat(page);
        assertTrue(MainApp.settings.isListed());
        assertEquals("首页", main.backMenuItem.getTitle().toString());

        tabs.getTabAt(1).select();
        ListView orders = page.orderListView;
        AppRun.waitUntil(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1);
        String row = AppRun.textOf(orders.getAdapter().getView(0, null, orders));
        // The single history row shows the order number held in settings and WeChat Pay as its
        // payment method.
        assertTrue(row, row.contains("单号：" + MainApp.settings.orderNo) && row.contains("支付方式：微信支付"));
    }
}
