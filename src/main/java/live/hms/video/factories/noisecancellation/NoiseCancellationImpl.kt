/*
 * Wraps a loaded Krisp processor, which is itself the audio processing factory WebRTC receives;
 * the on/off state lives inside Krisp.
 */
package live.hms.video.factories.noisecancellation

import android.util.Log
import org.webrtc.AudioProcessingFactory
import org.webrtc.KrispAudioProcessingImpl

class NoiseCancellationImpl(
    private val krisp: KrispAudioProcessingImpl,
    private val isNoiseCancellationFlagEnabled: () -> Boolean,
) : NoiseCancellation {
    override fun getAudioProcessingFactory(initialState: Boolean): AudioProcessingFactory {
        Log.d(ncLogTag, "Noise Cancellation Loaded!, initial state $initialState")
        noiseCancellationEnabled = initialState
        return krisp
    }

    override var noiseCancellationEnabled: Boolean
        get() = !krisp.IsKrispDisabled()
        set(enable) { //KrispDisable -> noise cancellation disabled
            // Enabled only if both requested and dashboard-enabled; for example, enable=true with
            // the flag false passes true, so Krisp stays disabled.
            krisp.KrispDisable(enable.not() || isNoiseCancellationFlagEnabled().not())
        }
}
