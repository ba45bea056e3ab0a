/*
 * Robolectric tests of the first two starts. A new user must tick the terms box and agree before
 * reaching home, where the book selection dialog appears. After onCreate re-runs, the user id
 * saved in shared preferences is kept, and the second start reaches home without a terms dialog.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTermsThenHomeWithPurchaseDialog() {
        SplashActivity splash = AppRun.startSplash();
        Dialog terms = AppRun.waitForDialog("同意");
        terms.findViewById(R.id.cbAgree).performClick();
        terms.findViewById(R.id.btAgree).performClick();

        MainActivity main = AppRun.followToMain(splash);
        assertEquals("HOME", main.pageHolder.TAG);
        assertTrue(MainApp.settings.selectedLessonId > 0);
        AppRun.waitForDialog("请选择年级和课本");
    }

    @Test
    public void returningUserReachesHomeWithoutTerms() {
        SplashActivity splash = AppRun.startSplash();
        Dialog terms = AppRun.waitForDialog("同意");
        terms.findViewById(R.id.cbAgree).performClick();
        terms.findViewById(R.id.btAgree).performClick();
        AppRun.followToMain(splash);
        int userId = MainApp.settings.selectedLessonId;

        // a new process: the application reads its saved settings again
        ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        // The saved preference file's UserID must equal the id the first start produced; 0 would
        // mean nothing was saved.
        assertEquals(userId, RuntimeEnvironment.getApplication().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE).getInt("UserID", 0));
        // Dialogs already shown are counted, so only those from the second start are checked for
        // the terms text.
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity main = AppRun.followToMain(AppRun.startSplash());
        assertEquals("HOME", main.pageHolder.TAG);
        assertEquals(userId, MainApp.settings.selectedLessonId);
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse(AppRun.textOf(dialog.getWindow().getDecorView()).contains("同意"));
        }
    }
}
