/*
 * Registers the sleep native module with React Native. The package adds no view managers and gives
 * each React context one SleepRequestsManager built on that context.
 */
package fit.cure.android.sleepAPI;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SleepPackage implements ReactPackage {
    @NotNull
    @Override
    public List<ViewManager> createViewManagers(@NotNull ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }

    @NotNull
    @Override
    public List<NativeModule> createNativeModules(@NotNull ReactApplicationContext reactApplicationContext) {
        List<NativeModule> modules = new ArrayList<>();

        // JavaScript finds this module under the name returned by its getName.
        modules.add(new SleepRequestsManager(reactApplicationContext));
        return modules;
    }
}
