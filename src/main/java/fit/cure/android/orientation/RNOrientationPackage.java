/*
 * Registers the orientation module with React Native: each createNativeModules call builds a new
 * RNOrientationModule on the given context, which starts its sensor listener at once, and no view
 * managers are supplied.
 */
package fit.cure.android.orientation;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class RNOrientationPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new RNOrientationModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList();
    }
}
