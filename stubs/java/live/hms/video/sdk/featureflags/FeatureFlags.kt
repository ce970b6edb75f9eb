/* Stand-in for the 100ms SDK's feature flags, which the SDK fetches from the 100ms dashboard. */
package live.hms.video.sdk.featureflags

class FeatureFlags(private val enabled: Set<Features>) {
    fun isFeatureEnabled(feature: Features): Boolean = feature in enabled
}

enum class Features {
    NOISE_CANCELLATION
}
