/* Stand-in for the PhonePe intent SDK's settings: the logging switches and levels in its preferences (not served). */
package com.valdano.intent.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

public final class SdkSettings {
    public static final String KEY_LOCAL_LOGGING_ENABLED = "localLoggingEnabled";
    public static final String KEY_REMOTE_LOGGING_ENABLED = "remoteLoggingEnabled";
    public static final String KEY_LOCAL_LOG_LEVEL = "localLogLevel";
    public static final String KEY_REMOTE_LOG_LEVEL = "remoteLogLevel";
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;

    public final SharedPreferences preferences;

    public SdkSettings(Context context) {
        preferences = context.getSharedPreferences("phonepe_sdk_settings", Context.MODE_PRIVATE);
    }

    public boolean isRemoteLoggingEnabled() {
        return preferences.getBoolean(KEY_REMOTE_LOGGING_ENABLED, false);
    }
}
