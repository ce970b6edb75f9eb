/*
 * Registers WeighingScaleManager with React Native and supplies no view managers. The module's
 * constructor initializes the AILink Bluetooth SDK, so each createNativeModules call also starts
 * that setup.
 */
package fit.cure.android.weighingScale;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeighingScalePackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(
        ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new WeighingScaleManager(reactContext));

        return modules;
    }

}
