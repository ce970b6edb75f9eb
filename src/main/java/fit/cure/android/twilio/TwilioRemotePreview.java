/*
 * Registers the VideoView it creates with CustomTwilioVideoView under the given TrackIdentifier as
 * soon as the view is constructed.
 */
package fit.cure.android.twilio;

import android.content.Context;

public class TwilioRemotePreview extends RNVideoViewGroup {

    private static final String TAG = "TwilioRemotePreview";

    public TwilioRemotePreview(Context context, TrackIdentifier trackIdentifier) {
        super(context);
        CustomTwilioVideoView.registerPrimaryVideoView(this.getSurfaceViewRenderer(), trackIdentifier);
    }

}
