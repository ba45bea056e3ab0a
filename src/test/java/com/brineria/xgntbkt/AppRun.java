package com.brineria.xgntbkt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test driver: the backend stand-in, a device with network, and the program's start. */
public final class AppRun {
    public static final BackendServer server = BackendServer.start(0);

    static {
        System.setProperty("app.server", server.baseUrl());
    }

    private AppRun() {
    }

    /** Gives the device a validated internet connection, as SplashActivity checks. */
    public static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds (server replies arrive on it). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast()
                    + "; last dialog: " + (latestDialog() == null ? null : textOf(latestDialog().getWindow().getDecorView())));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a showing dialog whose text contains the given words. */
    public static Dialog waitForDialog(String text) {
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing() && textOf(latestDialog().getWindow().getDecorView()).contains(text));
        return latestDialog();
    }

    /** All the text a view tree shows. */
    public static String textOf(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    /** Starts SplashActivity as the launcher does. */
    public static SplashActivity startSplash() {
        online();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Follows the splash screen into MainActivity, as the system would start it. */
    public static MainActivity followToMain(Activity splash) {
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            idleFor(1);
            next[0] = shadowOf(splash).getNextStartedActivity();
            return next[0] != null;
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        waitUntil(() -> main.pageHolder != null);
        return main;
    }

    /** A device the backend has not seen (MainApp keeps its device id for the whole test run). */
    public static void newDevice() {
        MainApp.deviceId = "device-" + java.util.UUID.randomUUID();
    }

    /** Agrees to the first start's terms dialog. */
    public static void agreeTerms() {
        Dialog terms = waitForDialog("同意");
        terms.findViewById(R.id.cbAgree).performClick();
        terms.findViewById(R.id.btAgree).performClick();
    }

    /** Clicks the visible view under root that shows exactly this text (a drawer row, a button). */
    public static void clickText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.performClick()) return;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /** The Intent of the next activity the program starts (Robolectric only records it; tests start it). */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts as a new user and chooses the book through the real selectBook page (the first start's 确认 leads there). */
    public static MainActivity startWithBook(int bookId) {
        SplashActivity splash = startSplash();
        agreeTerms();
        MainActivity main = followToMain(splash);
        waitForDialog("请选择年级和课本").findViewById(R.id.btSelect).performClick();
        return chooseBook(main, bookId);
    }

    /** On the selectBook page: taps the book's group tab, its name and its cover, confirms, and waits for home with its columns. */
    public static MainActivity chooseBook(MainActivity main, int bookId) {
        com.google.gson.JsonObject book = server.data().book(bookId);
        waitUntil(() -> main.pageHolder instanceof com.brineria.xgntbkt.columns.selectBook
                && ((com.brineria.xgntbkt.columns.selectBook) main.pageHolder).tabLayout.getTabCount() > 0);
        com.brineria.xgntbkt.columns.selectBook page = (com.brineria.xgntbkt.columns.selectBook) main.pageHolder;
        clickText(page.tabLayout, backend.Data.str(book, "group"));
        page.tabContent.findViewWithTag(backend.Data.str(book, "name")).performClick();
        waitUntil(() -> page.books.stream().anyMatch(b -> b.bookId == bookId));
        android.widget.GridView grid = page.rootView.findViewById(R.id.gvBooks);
        int pos = 0;
        while (page.books.get(pos).bookId != bookId) pos++;
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        waitForDialog("您选择的是").findViewById(R.id.btOK).performClick();
        String cover = backend.Data.str(book, "cover");
        waitUntil(() -> main.pageHolder instanceof com.brineria.xgntbkt.columns.HomeFragment
                && cover.equals(MainApp.settings.bookPhotoName) && MainApp.settings.selectedGroupId == bookId);
        return main;
    }

    /** Taps the home grid's entry with this title, once the book's columns are shown. */
    public static void tapHomeItem(MainActivity main, String title) {
        com.brineria.xgntbkt.columns.HomeFragment home = (com.brineria.xgntbkt.columns.HomeFragment) main.pageHolder;
        waitUntil(() -> home.studyItems.stream().anyMatch(item -> item.title.equals(title)));
        android.widget.GridView grid = home.rootView.findViewById(R.id.gvFunctions);
        int pos = 0;
        while (!home.studyItems.get(pos).title.equals(title)) pos++;
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
    }

    /** A microphone hearing a steady 440 Hz tone, delivered in real time (16 kHz, 16-bit mono), for recordings. */
    public static void toneMicrophone() {
        toneMicrophone(8000);
    }

    /** As {@link #toneMicrophone()}, at this amplitude (0: a microphone hearing silence). */
    public static void toneMicrophone(int amplitude) {
        long[] sample = {0};
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(Math.max(1, size / 32));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short v = (short) (Math.sin(2 * Math.PI * 440 * sample[0]++ / 16000) * amplitude);
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
    }

    /** On the goBuy page: pays by WeChat with the test-only switches and waits for the paid result page. */
    public static void payByWeChat(com.brineria.xgntbkt.columns.goBuy page) {
        com.tencent.mm.opensdk.openapi.WXPayStandIn.paidForTests = true;
        page.wxPayButton.performClick();
        Intent answer = nextStarted();
        server.store().setTradePaid(MainApp.settings.orderNo);
        com.brineria.xgntbkt.wxapi.WXPayEntryActivity result =
                Robolectric.buildActivity(com.brineria.xgntbkt.wxapi.WXPayEntryActivity.class, answer).setup().get();
        waitUntil(() -> {
            idleFor(1);
            return "支付成功，正在返回。如未能返回请点击。".contentEquals(result.backButton.getText());
        });
    }
}
