/*
 * Helpers that convert millisecond durations and minute offsets, and that format and parse text
 * dates.
 */
package com.talmeria.xlib.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * BigDecimal division keeps the dividend's zero scale, so it rounds half-up to whole minutes:
 * 90000 ms is 1.5 and gives 2, 89999 ms gives 1.
 */
fun Long.millisToMinutes() = BigDecimal(this).divide(BigDecimal(TimeUtils.oneMinuteMillis), RoundingMode.HALF_UP).toInt()

fun Date.date2ymdhm(pattern: String = DATE_FORMAT_YMDHM): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(this)

/**
 * Parses in the default time zone and returns null instead of throwing when the text does not
 * match.
 */
fun String.toDate() = try {
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(this)
} catch (e: Exception) {
    null
}

/**
 * timeOffset counts minutes from start, e.g. timeOffset = 5 gives start plus 300000 ms.
 */
fun toHistoryDate(timeOffset: Int, sensorStartTime: Date): Date =
    Date(sensorStartTime.time + timeOffset * 60 * 1000)

/**
 * The caller picks the rounding; 5400000 ms is 1.5 hours, giving 2 with HALF_UP and 1 with DOWN.
 */
fun Long.millisToHours(roundingMode: RoundingMode) =
    BigDecimal(this).divide(BigDecimal(3600000), roundingMode).toInt()

/**
 * Reads the text as wall time in the named zone and returns epoch millis; winter is never read,
 * and an unknown zone ID falls back to GMT.
 */
fun calculateTimestamp(
    yyyyMMddHHmmss: String,
    timeZone: String,
    winter: Boolean
) = SimpleDateFormat(
    "yyyy-MM-dd HH:mm:ss",
    Locale.ENGLISH
).apply {
    this@apply.timeZone = TimeZone.getTimeZone(timeZone)
}.parse(yyyyMMddHHmmss)?.time

const val DATE_FORMAT_YMDHM = "yyyy/MM/dd HH:mm"

@JvmName("intToHistoryDate")
fun Int.toHistoryDate(sensorStartTime: Date): Date = toHistoryDate(this, sensorStartTime)

/** Local wall time without a zone, as String.toDate() reads it back. */
fun Date.formatWithoutZone(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(this)
