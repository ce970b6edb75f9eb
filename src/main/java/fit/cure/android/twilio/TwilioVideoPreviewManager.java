package fit.cure.android.twilio;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class TwilioVideoPreviewManager extends SimpleViewManager<TwiloPreviewWrapperView> {

    /**
     * Must match the component name the JS side requires.
     */
    public static final String REACT_CLASS = "RNTwilioVideoPreview";

    @Override
    protected TwiloPreviewWrapperView createViewInstance(ThemedReactContext reactContext) {
        return new TwiloPreviewWrapperView(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }


}
