/*
 * Registers a single native module, CallKeepHelperModule, with React Native and adds no view
 * managers. Each createNativeModules call builds a new module bound to the given context.
 */
package fit.cure.android.callkeephelper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallKeepHelperPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new CallKeepHelperModule(reactContext));

        return modules;
    }
}
