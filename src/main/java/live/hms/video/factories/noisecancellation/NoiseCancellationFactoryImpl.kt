/*
 * Picks the NoiseCancellation to use: a Krisp-backed one when the model asset exists and loads,
 * otherwise an inert fake that returns no audio processing factory.
 */
package live.hms.video.factories.noisecancellation

import android.content.Context
import android.util.Log
import org.webrtc.KrispAudioProcessingImpl

class NoiseCancellationFactoryImpl(private val noiseCancellationStatusChecker: NoiseCancellationStatusChecker) : NoiseCancellationFactory {
    override fun jniLoad(context: Context): NoiseCancellation {
        val libraryPresent = noiseCancellationStatusChecker.libraryPresent
        val enabledFromDashboard = noiseCancellationStatusChecker.enabledFromDashboard()
        Log.d("KrispLoading", "Present: Library $libraryPresent, Dashboard $enabledFromDashboard ")

        return if (libraryPresent) {
            try {
                // `use` closes the asset stream even when reading throws.
                val model = noiseCancellationStatusChecker.getModelStream(context).use { it.readBytes() }
                // The flag is read again on each toggle, so feature flags that arrive after
                // loading still take effect.
                NoiseCancellationImpl(KrispAudioProcessingImpl().also { it.KrispInitBlob(model) })
                { noiseCancellationStatusChecker.enabledFromDashboard() }
            } catch (e: Exception) {
                NoiseCancellationFake(true, true)
            }
        } else {
            NoiseCancellationFake(libraryPresent, enabledFromDashboard)
        }
    }
}
