/*
 * Registers one native module, a ContactsWrapper bound to the given React context, and adds no
 * view managers, so this package only exposes that module to JavaScript.
 */
package fit.cure.android.contactswrapper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsWrapperPackage implements ReactPackage {

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        List modules = new ArrayList<>();
        // A new module instance is built on each call.
        modules.add(new ContactsWrapper(reactContext));

        return modules;
    }
}
