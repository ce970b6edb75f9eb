/* Stand-in for a piece of the Amazon Pay (PWAIN) SDK (billing service, not served): its log. */
package com.amazon.payments.hosted.mobile;

import android.util.Log;

public final class d_2 {
    private d_2() {}

    public enum a_2 { DEBUG, INFO, ERROR }

    public static void a(a_2 level, String tag, String message, Throwable error) {
        int priority = level == a_2.ERROR ? Log.ERROR : level == a_2.INFO ? Log.INFO : Log.DEBUG;
        Log.println(priority, tag, error == null ? message : message + "\n" + Log.getStackTraceString(error));
    }
}
