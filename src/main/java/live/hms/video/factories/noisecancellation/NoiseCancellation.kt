package live.hms.video.factories.noisecancellation

import org.webrtc.AudioProcessingFactory

interface NoiseCancellation {
    val ncLogTag: String
        get() = "HmsNoiseCancellation"

    /**
     * Setting this may not take effect. Read it back to learn the real state.
     */
    public var noiseCancellationEnabled: Boolean

    /**
     * Get the audio processing factory, setup with all the models and natives
     *
     * @param initialState should the noise cancellation be enabled to start out with?
     * Can be changed later with noiseCancellationEnabled
     */
    public fun getAudioProcessingFactory(initialState: Boolean): AudioProcessingFactory?
}
