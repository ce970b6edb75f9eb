/*
 * Registers CheckoutFramesModule, named "ReactBridgeCheckout", with React Native and adds no view
 * managers. A new module is built for each context given to createNativeModules.
 */
package fit.cure.android.checkoutFrame;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CheckoutFramesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit type argument makes asList return List<NativeModule> rather than
        // List<CheckoutFramesModule>, matching the return type.
        return Arrays.<NativeModule>asList(new CheckoutFramesModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
