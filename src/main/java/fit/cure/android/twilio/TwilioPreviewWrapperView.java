/*
 * Fills itself with a video view group and registers that group's renderer as the thumbnail video
 * view of CustomTwilioVideoView.
 */
package fit.cure.android.twilio;

import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;

/** Shows the local camera's video. */
public class TwilioPreviewWrapperView extends FrameLayout {

    public TwilioPreviewWrapperView(ThemedReactContext context) {
        super(context);
        RNVideoViewGroup preview = new RNVideoViewGroup(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        CustomTwilioVideoView.registerThumbnailVideoView(preview.getSurfaceViewRenderer());
    }
}
