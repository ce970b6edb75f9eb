package fit.cure.android.contactswrapper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** The module that ContactsWrapperPackage registers; no method of it is named anywhere. */
public class ContactsWrapper extends ReactContextBaseJavaModule {

    public ContactsWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ContactsWrapper";
    }
}
