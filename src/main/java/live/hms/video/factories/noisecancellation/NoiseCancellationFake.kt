/*
 * Stands in when Krisp was not loaded: it never supplies an audio processing factory, always
 * reports disabled, and only logs why, using the two status values it was given.
 */
package live.hms.video.factories.noisecancellation

import android.util.Log
import org.webrtc.AudioProcessingFactory

class NoiseCancellationFake(
    val libraryPresent: Boolean,
    val enabledFromDashboard: Boolean
) : NoiseCancellation {
    override fun getAudioProcessingFactory(initialState: Boolean): AudioProcessingFactory? {
        Log.w(ncLogTag, "Noise Cancellation not loaded. Library added: $libraryPresent, Enabled from dashboard $enabledFromDashboard")
        return null
    }

    override var noiseCancellationEnabled: Boolean
        get() = false
        set(_) { Log.w(ncLogTag, "Ignored because noise cancellation is disabled") } //no-op since we haven't loaded krisp into webrtc
}
