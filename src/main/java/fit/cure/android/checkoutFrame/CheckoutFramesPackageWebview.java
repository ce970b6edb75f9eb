/*
 * Registers CheckoutFrameModuleWebview, named "ReactBridgeCheckout3d", with React Native and adds
 * no view managers. A new module is built for each context passed in.
 */
package fit.cure.android.checkoutFrame;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CheckoutFramesPackageWebview implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The type argument lets the list match the declared List<NativeModule> return type.
        return Arrays.<NativeModule>asList(new CheckoutFrameModuleWebview(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
