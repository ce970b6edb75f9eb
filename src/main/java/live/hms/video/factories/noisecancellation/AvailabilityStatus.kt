/*
 * Outcome of an availability check; the unavailable case carries a reason.
 */
package live.hms.video.factories.noisecancellation

sealed class AvailabilityStatus {
    object Available : AvailabilityStatus()
    data class NotAvailable(val reason: String) : AvailabilityStatus()
}
