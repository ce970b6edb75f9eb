/*
 * Stand-in for the AILink bluetooth SDK's entry point (a scale's device library that no registry
 * serves). It keeps the application context the app starts it with.
 */
package com.normevik.bluetoothlib;

import android.content.Context;

public final class AILinkSDK {
    private static final AILinkSDK INSTANCE = new AILinkSDK();
    private Context context;

    private AILinkSDK() {}

    public static AILinkSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
