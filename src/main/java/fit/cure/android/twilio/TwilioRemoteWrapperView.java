package fit.cure.android.twilio;

import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;

/** Shows the remote video track that the trackIdentifier prop names. */
public class TwilioRemoteWrapperView extends FrameLayout {

    public TwilioRemoteWrapperView(ThemedReactContext context) {
        super(context);
    }

    /** Replaces the preview with one bound to this track. */
    public void addView(TrackIdentifier trackIdentifier) {
        removeAllViews();
        addView(new TwilioRemotePreview(getContext(), trackIdentifier),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
