package live.hms.video.factories.noisecancellation

import android.content.Context

/** Loads noise cancellation for the audio pipeline: the real one when it can, else a fake. */
interface NoiseCancellationFactory {
    fun jniLoad(context: Context): NoiseCancellation
}
