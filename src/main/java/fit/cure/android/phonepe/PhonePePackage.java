/*
 * Registers the payment module with React Native: each createNativeModules call returns a fresh
 * list holding one new PhonePeModule, and createViewManagers returns an empty list.
 */
package fit.cure.android.phonepe;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhonePePackage implements ReactPackage {
    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        List modules = new ArrayList();
        modules.add(new PhonePeModule(reactContext));
        return modules;
    }
}
