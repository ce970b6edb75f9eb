/*
 * Registers SharedPreferencesModule as this React Native package's only native module and
 * contributes no view managers.
 */
package fit.cure.android.SharedPreferences;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreferencesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>(); // declaring the list
        // adding our own modules to the list
        modules.add(new SharedPreferencesModule(reactContext));
        return modules;
    }
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Arrays.asList with no arguments gives an empty fixed-size list.
        return Arrays.asList(); // no view managers
    }
}
