package com.brineria.xgntbkt;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host for the README's start command: starts SplashActivity as the launcher would, accepts
 * the terms as a new user, follows it into MainActivity and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() {
        SplashActivity splash = AppRun.startSplash();
        if (MainApp.m_User.m_newuser) {
            Dialog terms = AppRun.waitForDialog("同意");
            System.out.println("=== Terms dialog ===\n" + AppRun.textOf(terms.getWindow().getDecorView()));
            terms.findViewById(R.id.cbAgree).performClick();
            terms.findViewById(R.id.btAgree).performClick();
        }
        MainActivity main = AppRun.followToMain(splash);
        System.out.println("=== Home screen ===\n" + AppRun.textOf(main.getWindow().getDecorView()));
        Dialog dialog = AppRun.latestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog over it ===\n" + AppRun.textOf(dialog.getWindow().getDecorView()));
        }
    }
}
