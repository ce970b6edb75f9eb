/*
 * Wraps one RppgCore instance. init forwards the frame rate and mode unchanged, and track hands
 * each frame's BGR bytes, timestamp and landmarks to the core and returns the core's result.
 */
package com.dorrelix.library.common

import android.util.Log
import com.dorrelix.library.common.bench.RppgBench
import com.dorrelix.library.core.RppgCore

class RppgCoreManager {

    private val rppg = RppgCore()

    fun init(fps: Int, mode: Int): Long {
        return rppg.init(fps, mode)
    }

    private var imageQualityListener: ((Boolean, Boolean, Boolean, Boolean) -> Unit)? = null
    fun track(
        width: Int,
        height: Int,
        bgrBytes: ByteArray,
        timestamp: Long,
        arrayOfLandmarks: FloatArray
    ): DoubleArray? {
        // Both events are timestamped when logged, so listeners can measure how long the core call
        // took.
        RppgBench.log(RppgBench.Event.PROCESS_START)
        val bgrMeans = rppg.track(width, height, bgrBytes, timestamp, arrayOfLandmarks)

        imageQualityListener?.let {
            rppg.imageQuality.apply {
                Log.d("TestTAG", "track: ${this.size}")
                // The quality listener is called only when the core reports at least four flags,
                // and it receives the first four in order.
                if (this.size >= 4)
                    it(
                        this[0], this[1], this[2], this[3]
                    )
            }
        }

        RppgBench.log(RppgBench.Event.PROCESS_END)
        return bgrMeans

    }

}
