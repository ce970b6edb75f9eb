package live.hms.video.factories.noisecancellation

import android.content.Context
import live.hms.video.sdk.featureflags.FeatureFlags
import live.hms.video.sdk.featureflags.Features
import java.io.IOException
import java.io.InputStream

class NoiseCancellationStatusChecker(
    context: Context,
    private val getFeatureFlags: () -> FeatureFlags?,
) {
    internal val modelPath = "hms/"
    internal val modelName = "100ms_noise_cancellation_model"

    /**
     * If the library is present.
     *
     * Checked by listing the hms folder in the assets and looking for the model name in it.
     */
    val libraryPresent by lazy {
        // assets.list may return null, which counts as absent. Because it is lazy, it is checked
        // once per instance.
        context.resources.assets.list(modelPath)?.contains(modelName) ?: false
    }

    /**
     * If the dashboard has the flag enabled.
     *
     * If the feature flags are not available yet, this defaults to false.
     */
    fun enabledFromDashboard(): Boolean {
        // Flags not fetched yet (null) count as disabled.
        return enabledFromDashboardInternal() ?: false
    }

    private fun enabledFromDashboardInternal(): Boolean? {
        return getFeatureFlags()?.isFeatureEnabled(Features.NOISE_CANCELLATION)
    }

    @Throws(IOException::class)
    fun getModelStream(context: Context): InputStream {
        // Opens "hms/100ms_noise_cancellation_model" from the assets.
        return context.resources.assets.open(modelPath + modelName)
    }

    /**
     * If Noise Cancellation is available.
     *
     * Requires the library in the apk and the flag enabled in the dashboard.
     * Returns [AvailabilityStatus.NotAvailable] with a reason otherwise.
     */
    fun isNoiseCancellationAvailable() =
        if (libraryPresent.not())
            /**
             * The dollar sign is escaped, so the message shows $version as literal text.
             */
            AvailabilityStatus.NotAvailable("Add the import for live.100ms:hms-noise-cancellation-android:\$version to enable noise cancellation.")
        else
            when (enabledFromDashboardInternal()) {
                true -> AvailabilityStatus.Available
                false -> AvailabilityStatus.NotAvailable("Noise Cancellation is disabled in the 100ms dashboard. Enable it there to turn it on.")
                // A null result means the feature flags have not arrived yet.
                null -> AvailabilityStatus.NotAvailable("Method called too early, please call this either after a preview call returns, onPreview, or after join, onJoin.")
            }

    /**
     * Should the webrtc noise suppression module be enabled?
     *
     * @return true if noise cancellation is not available
     */
    fun enableWebrtcNoiseSuppression(): Boolean {
        // True whenever Krisp is unavailable for any reason, including being called too early, so
        // WebRTC's own suppression takes over.
        return !(isNoiseCancellationAvailable() == AvailabilityStatus.Available)
    }
}
