/*
 * Stand-in for the maker's data-sync library (com.cfdatalake), which no registry serves. The app
 * starts it once at launch; here that only records that it was started.
 */
package com.cfdatalake;

import android.content.Context;

public final class DatalakeSyncWorkManager {
    private static boolean sInitialized;

    private DatalakeSyncWorkManager() {}

    public static void initializeDatalakeSyncWorkManager(Context context) {
        sInitialized = context != null;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
