/*
 * Counts CAMERA_ON_FRAME events and ignores all other events. Once more than perSeconds seconds
 * have passed since the interval began, it reports the count divided by perSeconds, then starts a
 * new interval.
 */
package com.dorrelix.library.common.bench

/**
 * Reports number of frames per defined time interval
 *
 * @param[perSeconds] it determines period of average calculation
 * @param[callback] callback of fps value
 * */

class CameraIntervalFpsListener(
    private val perSeconds: Int = 1,
    private val callback: (value: Float) -> Unit
) : BenchEventListener {

    private val perMilliseconds: Int

    private var framesInInterval: Int = 0
    private var latestTime: Long = 0

    init {
        require(perSeconds > 0) { "value 'perSeconds' must be > 0, but was $perSeconds" }
        perMilliseconds = perSeconds * 1000
    }

    override fun onEvent(event: Int, timestampMillis: Long) {
        when (event) {
            RppgBench.Event.CAMERA_ON_FRAME -> {
                framesInInterval++

                if (latestTime == 0L) {    // cold start
                    latestTime = timestampMillis
                }

                val deltaTime = timestampMillis - latestTime

                // The comparison is strict: with perSeconds at 1, a frame at exactly 1000 ms still
                // joins the current interval.
                if (deltaTime > perMilliseconds) {
                    callback(framesInInterval.toFloat() / perSeconds)
                    latestTime = timestampMillis
                    framesInInterval = 0
                }
            }
        }
    }
}
