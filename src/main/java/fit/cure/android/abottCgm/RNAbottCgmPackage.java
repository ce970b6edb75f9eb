/*
 * Plugs RNAbottCgmModule into React Native as a package: createNativeModules returns a fresh list
 * holding one new module bound to the given context, and createViewManagers returns an immutable
 * empty list.
 */
package fit.cure.android.abottCgm;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNAbottCgmPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(final ReactApplicationContext reactContext) {
        final List<NativeModule> modules = new ArrayList<>();
        // Each call builds a new module instance.
        modules.add(new RNAbottCgmModule(reactContext));
        return modules;
    }

}
