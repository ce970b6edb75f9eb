/* Stand-in for the AILink SDK's logger: writes to Android's log. */
package com.normevik.bluetoothlib.utils;

import android.util.Log;

public final class BleLog {
    private static final String TAG = "AILinkBle";

    private BleLog() {}

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void iw(String msg) {
        Log.w(TAG, msg);
    }

    public static void iw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
