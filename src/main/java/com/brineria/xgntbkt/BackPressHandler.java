package com.brineria.xgntbkt;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Sends a Back that reaches onBackPressed through the main screen's back-key handling, so both
 * take the same route.
 */
final class BackPressHandler {
    private BackPressHandler() {
    }

    static void handleBack() {
        Activity activity = MainApp.activities.get(MainActivity.class.getName());
        if (activity != null) {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }
}
