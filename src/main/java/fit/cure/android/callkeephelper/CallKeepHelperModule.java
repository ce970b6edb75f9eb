package fit.cure.android.callkeephelper;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** The module that CallKeepHelperPackage registers; no method of it is named anywhere. */
public class CallKeepHelperModule extends ReactContextBaseJavaModule {

    public CallKeepHelperModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @NonNull
    public String getName() {
        return "CallKeepHelperModule";
    }
}
