/*
 * Opens a TrayPreferences store under a fixed module name and version 1 for the given Context.
 */
package fit.cure.android.SharedPreferences;

import android.content.Context;

import net.grandcentrix.tray.TrayPreferences;

public class MyModulePreference extends TrayPreferences {

    public MyModulePreference(Context context) {
        super(context, "curefitPref", 1);
    }
}
