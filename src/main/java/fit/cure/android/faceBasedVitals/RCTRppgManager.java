/*
 * Exposes RppgCameraView to JavaScript as the native component RCTRppgCamera. It keeps the most
 * recently created view so RppgModule can configure it.
 */
package fit.cure.android.faceBasedVitals;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.dorrelix.library.common.camera.RppgCameraView;

public class RCTRppgManager extends SimpleViewManager<RppgCameraView> {
    public static final String REACT_CLASS = "RCTRppgCamera";

    /**
     * Overwritten by each createViewInstance call, so with several mounted views only the latest
     * is returned. Null until the first view is created.
     */
    private RppgCameraView cameraView;

    @Override
    @NonNull
    public String getName () {
        return REACT_CLASS;
    }

    @Override
    protected RppgCameraView createViewInstance (@NonNull ThemedReactContext reactContext) {
        cameraView = new RppgCameraView(reactContext, null);

        return cameraView;
    }

    @Override
    public void onDropViewInstance(@NonNull RppgCameraView view) {
        super.onDropViewInstance(view);
        // Removes the FPS callbacks on the dropped view, such as the one added by
        // RppgModule.initCamera, so it stops emitting events.
        view.removeFpsCallbacks();
    }

    public RppgCameraView getCameraView() {
        return cameraView;
    }
}
