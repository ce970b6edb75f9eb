/* Stand-in for a piece of the Amazon Pay (PWAIN) SDK (billing service, not served): its metric counts. */
package com.amazon.payments.hosted.mobile;

import android.content.SharedPreferences;

public final class m {
    private final SharedPreferences preferences;

    public m(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    void a(String key) {
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
    }
}
