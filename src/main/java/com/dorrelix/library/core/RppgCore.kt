package com.dorrelix.library.core

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The rPPG core: for each frame, the mean colour of the face region that the landmarks bound.
 * Frames are packed 3-channel BGR, row by row; landmarks are x, y pairs in frame pixels.
 */
class RppgCore {

    enum class CalculationMode(val mode: Int) {
        BGR(0)
    }

    /** Quality flags of the last tracked frame; this core computes none. */
    val imageQuality = BooleanArray(0)

    /** Starts a session for the given frame rate and calculation mode and returns its handle. */
    fun init(fps: Int, mode: Int): Long = handles.incrementAndGet()

    /**
     * Returns the mean blue, green and red over the box that the landmarks bound, clipped to the
     * frame, or null when there are no landmarks or the box holds no pixel.
     */
    fun track(width: Int, height: Int, bgr: ByteArray, timestamp: Long, landmarks: FloatArray): DoubleArray? {
        if (landmarks.size < 2) return null
        val xs = landmarks.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = landmarks.filterIndexed { i, _ -> i % 2 == 1 }
        val left = floor(xs.min()).toInt().coerceAtLeast(0)
        val top = floor(ys.min()).toInt().coerceAtLeast(0)
        val right = ceil(xs.max()).toInt().coerceAtMost(width)
        val bottom = ceil(ys.max()).toInt().coerceAtMost(height)
        if (left >= right || top >= bottom) return null
        val sums = DoubleArray(3)
        for (y in top until bottom) for (x in left until right) {
            val at = (y * width + x) * 3
            for (c in 0..2) sums[c] += (bgr[at + c].toInt() and 0xFF).toDouble()
        }
        val count = (right - left) * (bottom - top)
        return DoubleArray(3) { sums[it] / count }
    }

    private companion object {
        val handles = AtomicLong()
    }
}
