// Stand-in for Huawei ML Kit: Logger, the network module's log, written to the Android log.
package com.huawei.hms.mlsdk.net;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** The flag marks a message that may hold request data; it goes to the debug log like any other. */
    public static void d(String tag, String msg, boolean sensitive) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
