package com.talmeria.xlib.util

import java.time.Instant
import java.util.Date

object ByteUtils {
    fun subByte(bytes: ByteArray, start: Int, length: Int): ByteArray = bytes.copyOfRange(start, start + length)

    /**
     * The sensor's start time: epoch seconds, u32 little-endian. Null when too short or zero.
     */
    fun checkToDate(data: ByteArray): Pair<Date, Instant>? {
        if (data.size < 4) return null
        val seconds = (0..3).fold(0L) { acc, i -> acc or ((data[i].toLong() and 0xff) shl (8 * i)) }
        if (seconds == 0L) return null
        val instant = Instant.ofEpochSecond(seconds)
        return Pair(Date.from(instant), instant)
    }

    /** Major, minor and patch bytes, as "1.2.3". */
    fun getBootVersion(data: ByteArray): String = data.take(3).joinToString(".") { (it.toInt() and 0xff).toString() }
}
