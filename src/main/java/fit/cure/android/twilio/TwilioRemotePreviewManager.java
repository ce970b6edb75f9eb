/*
 * Exposes the remote video preview to React Native as the native component
 * "RNTwilioRemotePreview". It creates a TwilioRemoteWrapperView for each instance and turns the
 * "trackIdentifier" prop into a TrackIdentifier passed to that view.
 */
package fit.cure.android.twilio;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class TwilioRemotePreviewManager extends SimpleViewManager<TwilioRemoteWrapperView> {

    public static final String REACT_CLASS = "RNTwilioRemotePreview";
    /**
     * Holds only the view created most recently. Each createViewInstance call overwrites it.
     */
    TwilioRemoteWrapperView wrapperView;

    @Override
    protected TwilioRemoteWrapperView createViewInstance(ThemedReactContext reactContext) {
        wrapperView = new TwilioRemoteWrapperView(reactContext);
        return wrapperView;
    }

    @ReactProp(name = "trackIdentifier")
    public void setTrackIdentifier(TwilioRemoteWrapperView view, ReadableMap value) {
        String participantIdentity = value.getString("participantIdentity");
        String videoTrackId = value.getString("videoTrackId");
        view.addView(new TrackIdentifier(participantIdentity, videoTrackId));
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
