/*
 * Wraps one private Android SharedPreferences file in a lazily created, process-wide instance that
 * exposes boolean reads and writes.
 */
package fit.cure.android.SharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {

    private final String SHARED_PREF_FILE = "default";

    private SharedPreferenceUtils(Context context) {
        sharedpreferences = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The first Context passed in creates the instance, and later calls return that instance and
     * ignore their Context argument.
     */
    public static SharedPreferenceUtils getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new SharedPreferenceUtils(context);
        }

        return ourInstance;
    }

    private static SharedPreferenceUtils ourInstance;

    public static String SLEEP_ACTIVE_KEY = "sleepComputationActive";

    private SharedPreferences sharedpreferences;


    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(key, value);
        // commit writes to disk synchronously on the calling thread before it returns, rather than
        // in the background.
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedpreferences.getBoolean(key, defaultValue);
    }

}
