package com.talmeria.xlib

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date

// aidex参考值下限
const val GLUCOSE_LOW_LIMIT = 36F
// aidex参考值上限
const val GLUCOSE_UP_LIMIT = 450F

const val TAG = "CGM_LOG"

/**
 * Rounds up partial days: 90000000 ms gives 2, 86400000 gives 1, 0 gives 0.
 */
fun Long.millisToDays(): Int {
    return BigDecimal(this).divide(BigDecimal(86400000), RoundingMode.CEILING).toInt()
}

/**
 * Midnight of this date's day in the default time zone.
 */
fun Date.getStart(): Calendar {
    val start = Calendar.getInstance()
    start.time = this
    start[Calendar.HOUR_OF_DAY] = 0
    start[Calendar.MINUTE] = 0
    start[Calendar.SECOND] = 0
    start[Calendar.MILLISECOND] = 0
    return start
}

/**
 * Last millisecond of the same day, as an inclusive end.
 */
fun Date.getEnd(): Calendar {
    val end = Calendar.getInstance()
    end.time = this
    end[Calendar.HOUR_OF_DAY] = 23
    end[Calendar.MINUTE] = 59
    end[Calendar.SECOND] = 59
    end[Calendar.MILLISECOND] = 999
    return end
}
