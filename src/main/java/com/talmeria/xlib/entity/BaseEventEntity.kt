package com.talmeria.xlib.entity

import com.talmeria.xlib.util.formatWithoutZone
import java.util.Date
import java.util.TimeZone

/**
 * What every stored event has: when it happened, in epoch milliseconds and as local time with
 * its zone and daylight-saving offset.
 */
open class BaseEventEntity {
    var idx: Long? = null
    var appTime: String? = null
    var appTimeZone: String? = null
    var dstOffset: String? = null
    var timestamp: Long? = null
    var appCreateTime: String? = null
    var uploadState: Int = 0

    /** Setting the event's time also sets appTime, appTimeZone, dstOffset and timestamp. */
    var timeInfo: Date? = null
        set(value) {
            field = value
            appTime = value?.formatWithoutZone()
            appTimeZone = TimeZone.getDefault().id
            dstOffset = calDstOffset()
            timestamp = value?.time
        }

    /** The default zone's daylight-saving offset, in milliseconds, at the event's time or now. */
    fun calDstOffset(): String {
        val zone = TimeZone.getDefault()
        val at = timestamp ?: System.currentTimeMillis()
        return (if (zone.inDaylightTime(Date(at))) zone.dstSavings else 0).toString()
    }
}

/** Whole seconds; 1500 ms gives 1. */
fun millisToIntSeconds(millis: Long): Int = (millis / 1000).toInt()
