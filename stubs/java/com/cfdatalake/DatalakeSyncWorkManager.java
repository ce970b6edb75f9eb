/*
 * Stand-in for the maker's data-sync library (com.cfdatalake), which no registry serves. The app
 * starts it once at launch; with no data lake to sync to, starting it does nothing.
 */
package com.cfdatalake;

import android.content.Context;

public final class DatalakeSyncWorkManager {
    private DatalakeSyncWorkManager() {}

    public static void initializeDatalakeSyncWorkManager(Context context) {}
}
