/*
 * Registers three view managers and no native modules with the React Native host that calls these
 * two factories.
 */
package fit.cure.android.twilio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The video call's view managers: the call itself, a remote participant's video and the local preview. */
public class TwilioPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Only the call's view manager takes the application context; the two preview managers are
        // built without one.
        return Arrays.<ViewManager>asList(
                new CustomTwilioVideoViewManager(reactContext),
                new TwilioRemotePreviewManager(),
                new TwilioVideoPreviewManager());
    }
}
