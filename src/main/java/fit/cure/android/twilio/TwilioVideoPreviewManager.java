/*
 * Registers the local preview with React Native under the component name "RNTwilioVideoPreview".
 * Each use on the JavaScript side gets a new TwilioPreviewWrapperView.
 */
package fit.cure.android.twilio;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class TwilioVideoPreviewManager extends SimpleViewManager<TwilioPreviewWrapperView> {

    public static final String REACT_CLASS = "RNTwilioVideoPreview";

    @Override
    protected TwilioPreviewWrapperView createViewInstance(ThemedReactContext reactContext) {
        return new TwilioPreviewWrapperView(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }


}
