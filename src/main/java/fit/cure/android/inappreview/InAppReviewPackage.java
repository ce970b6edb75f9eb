package fit.cure.android.inappreview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers only InAppReviewModule with React Native. It provides no view managers.
 */
public class InAppReviewPackage implements ReactPackage {
    /**
     * @param reactContext react application context that can be used to create modules
     * @return list of native modules to register with the newly created catalyst instance
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module instance is created each time React Native asks for the native modules.
        List<NativeModule> nativeModules = new ArrayList<>();
        nativeModules.add(new InAppReviewModule(reactContext));
        return nativeModules;
    }

    /**
     * @return a list of view managers that should be registered with {@code UIManagerModule}
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
