/*
 * Holds fixed time constants and reads the current wall-clock time in milliseconds.
 */
package com.talmeria.xlib.util

import java.util.Date

object TimeUtils {
    fun setCurrentMillis(currentMillis: Long) {
        TimeUtils.currentMillis = currentMillis
    }

    private var currentMillis = 0L

    /**
     * @return 获取当前的时间
     */
    fun getCurrentMillis(): Long {
        // Each read overwrites the stored value with the system clock, so a value passed to
        // setCurrentMillis never survives the next call.
        currentMillis = Date().time
        return currentMillis
    }

    const val oneMinuteMillis: Long = 1000 * 60
    const val oneDaySeconds: Long = 86400
    const val oneHourSeconds: Long = 3600
    const val oneDayMillis: Long = 1000 * 60 * 60 * 24
    const val oneDayHour: Int = 24
}
