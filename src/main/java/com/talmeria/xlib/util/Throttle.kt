package com.talmeria.xlib.util

import android.os.SystemClock

/**
 * Runs the first of a burst of calls; later ones within the window are dropped.
 */
class Throttle {
    private var last = 0L

    @Synchronized
    fun emit(windowMillis: Long, block: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        if (last != 0L && now - last < windowMillis) return
        last = now
        block()
    }

    companion object {
        private val instance = Throttle()

        fun instance() = instance
    }
}
