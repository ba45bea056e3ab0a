/*
 * Robolectric tests of the shell around the pages: the drawer pages, the drawer's share QR, the
 * toolbar item, Back on home, and the update offer with its download. Tests start either from
 * AppRun.startWithBook(101) or from the splash. They read and change the static AppRun.server
 * store and MainApp.settings. For that reason noUpdateOffer resets the offer after each test, and
 * restart() re-runs the application's onCreate on the same application object to act as a new
 * process.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.brineria.xgntbkt.columns.AppMarket;
import com.brineria.xgntbkt.columns.HomeFragment;
import com.brineria.xgntbkt.columns.settings.SoundSetting;
import com.brineria.xgntbkt.columns.settings.productInfo;
import com.brineria.xgntbkt.login.ContactUs;
import com.brineria.xgntbkt.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** The shell: drawer pages (product info, settings, contact us, app market), share, toolbar, Back, update. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Runs after every test, so an offer of 1 or 2 set by one test does not reach the next test
     * through the shared server store.
     */
    @After
    public void noUpdateOffer() {
        AppRun.server.store().updateOffer = 0;
    }

    /** Opens the drawer and taps the row with this title. */
    static void drawer(MainActivity main, String item) {
        // The drawer is opened before the tap, as a user would open it, so the row is tapped
        // inside the shown navigation view.
        main.drawerLayout.openDrawer(main.navView);
        AppRun.clickText(main.navView, item);
    }

    /** A new process: the application reads its saved settings again and the launcher starts the splash. */
    static MainActivity restart() {
        ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        // The returned MainActivity is a new one; callers must use it rather than the activity
        // they held before the restart.
        return AppRun.followToMain(AppRun.startSplash());
    }

    static String text(View root, int id) {
        // The id must name a TextView in the root; otherwise the cast or the lookup fails the
        // test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void productInfoShowsVersionBookUserAndAgreements() {
        MainActivity main = AppRun.startWithBook(101);
        drawer(main, "产品信息");
        AppRun.waitUntil(() -> main.pageHolder instanceof productInfo);
        View page = main.pageHolder.rootView;
        assertEquals("版本：1.1.10(10101000)", text(page, R.id.tvVersion));
        assertEquals("当前课本：新概念英语第一册 上册", text(page, R.id.tvBook));
        // The user line is "E", the user id, "-B" and the book id. For example, user 7 with book
        // 101 reads "用户ID：E7-B101".
        assertEquals("用户ID：E" + MainApp.settings.selectedLessonId + "-B101", text(page, R.id.tvUser));

        page.findViewById(R.id.llLicense).performClick();
        // Each agreement dialog is found by a phrase of its text and closed with its agree button;
        // agreeing must not finish the activity.
        Dialog license = AppRun.waitForDialog("已购课本在有效期内可在本设备使用");
        license.findViewById(R.id.btAgree).performClick();
        page.findViewById(R.id.llPolicy).performClick();
        AppRun.waitForDialog("仅用于登录和保存学习进度").findViewById(R.id.btAgree).performClick();
        assertFalse(main.isFinishing());
    }

    @Test
    public void soundSettingsSurviveRestart() {
        MainActivity main = AppRun.startWithBook(101);
        drawer(main, "系统设置");
        AppRun.waitUntil(() -> main.pageHolder instanceof SoundSetting);
        View page = main.pageHolder.rootView;
        page.findViewById(R.id.swSound).performClick();
        page.findViewById(R.id.swLetterSound).performClick();
        // Each click flips a switch from its current state. The checks after the restart show
        // sound started on and the other two started off.
        page.findViewById(R.id.swAutonext).performClick();
        ((SeekBar) page.findViewById(R.id.sbInterval)).setProgress(5);
        ((SeekBar) page.findViewById(R.id.sbRepeat)).setProgress(2);
        assertEquals("读音间隔：5秒", text(page, R.id.tvInterval));
        // Repeat progress 2 is shown as 3 times, so the label is progress plus one; interval
        // progress 5 reads 5 seconds.
        assertEquals("重复次数：3次", text(page, R.id.tvRepeat));

        MainActivity again = restart();
        drawer(again, "系统设置");
        AppRun.waitUntil(() -> again.pageHolder instanceof SoundSetting);
        View shown = again.pageHolder.rootView;
        assertFalse(((CompoundButton) shown.findViewById(R.id.swSound)).isChecked());
        assertTrue(((CompoundButton) shown.findViewById(R.id.swLetterSound)).isChecked());
        assertTrue(((CompoundButton) shown.findViewById(R.id.swAutonext)).isChecked());
        // The interval is checked as raw progress and the repeat count through its label, both as
        // read back after the restart.
        assertEquals(5, ((SeekBar) shown.findViewById(R.id.sbInterval)).getProgress());
        assertEquals("重复次数：3次", text(shown, R.id.tvRepeat));
        // The sound switch is mirrored in MainApp.settings.openAudio.
        assertFalse(MainApp.settings.openAudio);
    }

    @Test
    public void contactUsShowsServiceQrCodeAndReport() {
        MainActivity main = AppRun.startWithBook(101);
        drawer(main, "联系我们");
        AppRun.waitUntil(() -> main.pageHolder instanceof ContactUs);
        ContactUs page = (ContactUs) main.pageHolder;
        // The expected tip and file name come from the server's shell.json fixture, so the test
        // follows whatever that data holds.
        JsonObject qcode = AppRun.server.data().file("shell.json").getAsJsonObject().getAsJsonObject("qcode");

        page.rootView.findViewById(R.id.llContactus).performClick();
        AppRun.waitUntil(() -> page.llWX.getVisibility() == View.VISIBLE);
        assertEquals(qcode.get("tip").getAsString(), page.tvWXCode.getText().toString());
        assertNotNull(page.ivWXCode.getDrawable());
        // The QR image is saved under filesDir with the fixture's file name, and it must not be
        // empty.
        assertTrue(new File(MainApp.filesDir, qcode.get("file").getAsString()).length() > 0);

        // the service code is the one the server made and remembers; a second tap hides it
        page.rootView.findViewById(R.id.llService).performClick();
        // tvService's tag is the shown flag; it becomes 1 once the server's code is displayed.
        AppRun.waitUntil(() -> (int) page.tvService.getTag() == 1);
        // The server keeps a servicecode record per user; the last record is the one made by this
        // tap.
        List<JsonObject> codes = AppRun.server.store().user(MainApp.settings.selectedLessonId).records("servicecode");
        assertEquals(codes.get(codes.size() - 1).get("code").getAsString(), page.tvService.getText().toString());
        page.rootView.findViewById(R.id.llService).performClick();
        // The second tap masks the code as six asterisks.
        assertEquals("******", page.tvService.getText().toString());

        page.rootView.findViewById(R.id.llReport).performClick();
        AppRun.waitUntil(() -> page.tvReport.getVisibility() == View.VISIBLE);
        assertTrue(page.tvReport.getText().toString().contains("我们会在三个工作日内处理"));
    }

    @Test
    public void appMarketShowsAfterEnoughLoginsAndListsApps() {
        MainActivity main = AppRun.startWithBook(101);
        main.drawerLayout.openDrawer(main.navView);
        // fewer logins than LogTimes (50) keep the market hidden
        assertFalse(AppRun.textOf(main.navView).contains("应用市场"));

        // 59 is above the 50-login threshold. It is set on the server's record for this user, and
        // the restart reads it again.
        AppRun.server.store().user(MainApp.settings.selectedLessonId).loginTimes = 59;
        MainActivity again = restart();
        drawer(again, "应用市场");
        // The wait also needs loadingPopup to be gone, so the list is checked only after the app
        // list has loaded.
        AppRun.waitUntil(() -> again.pageHolder instanceof AppMarket && ((AppMarket) again.pageHolder).loadingPopup == null);
        ListView list = again.pageHolder.rootView.findViewById(R.id.lvApps);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("烤鱿鱼拼音 声母韵母", text(list.getAdapter().getView(1, null, list), R.id.tvAppTitle));
        // The app icons are downloaded into filesDir/app; this one must be non-empty.
        assertTrue(new File(MainApp.filesDir + "/app/market_kousuan_3.png").length() > 0);
    }

    @Test
    public void drawerQrSharesAppAndWeChatReportsIt() {
        MainActivity main = AppRun.startWithBook(101);
        main.drawerLayout.openDrawer(main.navView);
        main.drawerLayout.closeDrawers();
        // Open, close, open: the header is checked after a close has rebuilt it.
        main.drawerLayout.openDrawer(main.navView);
        // each close rebuilds the header: the user line and the QR of the share link
        assertEquals("ID：E" + MainApp.settings.selectedLessonId + "-B101", main.userIdView.getText().toString());
        TextView qr = main.navView.findViewById(R.id.tvQcode);
        // Index 3 of the compound drawables is the bottom one, where the QR of the share link is
        // drawn.
        assertNotNull(qr.getCompoundDrawables()[3]);

        qr.performClick();
        // The share tap starts WXEntryActivity. Building that activity from the same intent plays
        // the reply, which toasts success and finishes the activity.
        Intent answer = AppRun.nextStarted();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertEquals("微信分享成功。", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void toolbarItemFollowsPaidState() {
        MainActivity main = AppRun.startWithBook(101);
        // An unpaid book shows 购买, and its action opens the not-purchased dialog rather than
        // leaving the page.
        assertEquals("购买", main.backMenuItem.getTitle().toString());
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_menu_back, 0);
        AppRun.waitForDialog("您尚未购买相应的学习内容").findViewById(R.id.btClose).performClick();

        // a paid book: 首页 away from home, 退出 on home
        AppRun.server.store().setPaid(MainApp.settings.selectedLessonId, 101, true);
        MainActivity again = restart();
        // After the restart, the test waits until the settings report the book as listed before
        // any navigation.
        AppRun.waitUntil(() -> MainApp.settings.isListed());
        drawer(again, "联系我们");
        AppRun.waitUntil(() -> again.pageHolder instanceof ContactUs);
        assertEquals("首页", again.backMenuItem.getTitle().toString());
        ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_menu_back, 0);
        AppRun.waitUntil(() -> again.pageHolder instanceof HomeFragment);
        assertEquals("退出", again.backMenuItem.getTitle().toString());
        ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_menu_back, 0);
        AppRun.waitForDialog("确定要退出吗？");
    }

    @Test
    public void backGoesToParentThenTwiceOnHomeExits() {
        MainActivity main = AppRun.startWithBook(101);
        drawer(main, "联系我们");
        AppRun.waitUntil(() -> main.pageHolder instanceof ContactUs);
        // Back from a drawer page returns to home without finishing the activity.
        main.onBackPressed();
        AppRun.waitUntil(() -> main.pageHolder instanceof HomeFragment);

        // The first Back on home only toasts a warning; the second opens the exit confirmation,
        // and OK finishes the activity.
        main.onBackPressed();
        assertEquals("再按一次返回键将退出程序。", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        AppRun.waitForDialog("确定要退出吗？").findViewById(R.id.btOK).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void optionalUpdateCanBeDeclinedForcedOneCannot() {
        // Offer 1 is the optional update; 取消 declines it and the splash goes on to MainActivity.
        AppRun.server.store().updateOffer = 1;
        SplashActivity splash = AppRun.startSplash();
        AppRun.agreeTerms();
        AppRun.waitForDialog("1.1.11 版更新").findViewById(R.id.btCancel).performClick();
        AppRun.followToMain(splash);

        // forced: no 取消, Back does not close it, and the program does not go on
        AppRun.server.store().updateOffer = 2;
        ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        SplashActivity again = AppRun.startSplash();
        // The wait targets the update dialog: its cancel button exists in the layout even though
        // it is hidden.
        AppRun.waitUntil(() -> AppRun.latestDialog().isShowing() && AppRun.latestDialog().findViewById(R.id.btCancel) != null);
        Dialog forced = AppRun.latestDialog();
        assertEquals(View.GONE, forced.findViewById(R.id.btCancel).getVisibility());
        forced.onBackPressed();
        // Five seconds pass, and the dialog still shows with no activity started, so nothing gets
        // past a forced update.
        AppRun.idleFor(5);
        assertTrue(forced.isShowing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    @Config(shadows = DownloadCursorShadow.class)
    public void offeredUpdateDownloadsAndAsksToInstall() throws Exception {
        SplashActivity splash = acceptOfferedUpdate();

        // the device's DownloadManager: fetch the signed URL into the destination, report progress and completion
        ShadowDownloadManager downloads = shadowOf((DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE));
        // The splash made exactly one download request; its id is found by scanning.
        long id = requestedDownload(downloads);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        byte[] apk;
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            apk = in.readAllBytes();
        }
        // "PK" is the zip signature that every APK file begins with.
        assertEquals("PK", new String(apk, 0, 2, "ISO-8859-1"));
        File target = new File(request.getDestination().getPath());
        target.getParentFile().mkdirs();
        // The parent folders are created first so the bytes can be written at the destination the
        // request named.
        Files.write(target.toPath(), apk);
        request.setTotalSize(apk.length);
        request.setBytesSoFar(apk.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // One second of idling lets the splash read the finished progress through
        // DownloadCursorShadow.
        AppRun.idleFor(1);
        assertEquals("进度：100%", ((TextView) splash.findViewById(R.id.tvProgress)).getText().toString());
        // The completion broadcast carries the same id, so the splash can match it to its request.
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        Intent install = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the app's FileProvider authority as a content URI.
        assertEquals("com.brineria.xgntbkt.fileProvider", install.getData().getAuthority());
        AppRun.idleFor(2);
        // Two seconds after the install intent, the app kills its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @Config(shadows = DownloadCursorShadow.class)
    public void aFailedUpdateDownloadGoesOnToTheHomePage() {
        SplashActivity splash = acceptOfferedUpdate();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = requestedDownload(downloads);
        // A failed status followed by the completion broadcast must still let the splash reach
        // MainActivity.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppRun.followToMain(splash);
    }

    /** A new user is offered the optional update (type 1) and accepts it; the splash asks the DownloadManager for it. */
    private static SplashActivity acceptOfferedUpdate() {
        AppRun.server.store().updateOffer = 1;
        // The permission is granted before the splash starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION");
        SplashActivity splash = AppRun.startSplash();
        AppRun.agreeTerms();
        AppRun.waitForDialog("1.1.11 版更新").findViewById(R.id.btOK).performClick();
        return splash;
    }

    private static long requestedDownload(ShadowDownloadManager downloads) {
        // The wait requires exactly one request, so the id scan below always ends.
        AppRun.waitUntil(() -> downloads.getRequestCount() == 1);
        long id = 0;
        while (downloads.getRequest(id) == null) id++;
        return id;
    }
}
