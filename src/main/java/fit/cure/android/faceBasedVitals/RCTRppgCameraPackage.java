/*
 * Registers the RCTRppgCamera view manager and RppgModule with React Native. Both receive the same
 * manager instance, so the module can reach the camera view that the manager created.
 */
package fit.cure.android.faceBasedVitals;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class RCTRppgCameraPackage implements ReactPackage {
    /**
     * Created lazily by whichever factory method runs first, so the view list and the module share
     * one instance. Separate instances would leave the module asking a manager that never built a
     * view.
     */
    private RCTRppgManager viewManager;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        if (viewManager == null) {
            viewManager = new RCTRppgManager();
        }

        return Arrays.asList(new RppgModule(reactContext, viewManager));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {

        if (viewManager == null) {
            viewManager = new RCTRppgManager();
        }

        return Arrays.asList(viewManager);
    }
}
