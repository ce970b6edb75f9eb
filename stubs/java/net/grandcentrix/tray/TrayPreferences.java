/*
 * Stand-in for the Tray preferences library (net.grandcentrix.tray), which no registry serves: a
 * named store of values that persists across restarts, kept here in the platform's private
 * SharedPreferences file of the module's name. Values are stored as text and read back in the
 * type asked for. Only the members the app calls.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class TrayPreferences {
    private final SharedPreferences store;

    /** The version is the module's schema version; no migration exists here to run for it. */
    public TrayPreferences(Context context, String module, int version) {
        store = context.getSharedPreferences(module, Context.MODE_PRIVATE);
    }

    public boolean put(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    public boolean put(String key, float value) {
        return put(key, String.valueOf(value));
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        String value = store.getString(key, null);
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = store.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean remove(String key) {
        return store.edit().remove(key).commit();
    }

    public boolean wipe() {
        return store.edit().clear().commit();
    }
}
