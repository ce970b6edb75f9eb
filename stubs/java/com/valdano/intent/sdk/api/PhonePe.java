/*
 * Stand-in for the PhonePe intent SDK's entry point (a billing service, not served by any registry).
 * It holds the context the app initialises it with; no payment app is reachable from here.
 */
package com.valdano.intent.sdk.api;

import android.content.Context;

public final class PhonePe {
    private static Context sContext;

    private PhonePe() {}

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }
}
