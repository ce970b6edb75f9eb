/*
 * Describes one sensor glucose reading with raw and smoothed values, validity, status and
 * upload-state flags. Assigning deviceTime also sets timeInfo, and updateRecordUUID derives an MD5
 * id from sensorId and timeOffset.
 */
package com.talmeria.xlib.entity

import com.talmeria.xlib.util.EncryptUtils

import java.util.Date

class CGMHistoryEntity : BaseEventEntity() {

    var deviceSn: String? = null

    var sensorId: String? = null

    var cgmRecordId: String? = null

    var timeOffset: Int = 0

    var glucose: Int? = null

    var deviceStatus: Int? = 0
        get() = if (field == null) 0 else field

    var eventWarning: Int = 0

    var glucoseIsValid: Int = 0

    /**
     * True only when glucoseIsValid is exactly 1 and status is 0.
     */
    val isGlucoseIsValid: Boolean
        get() = glucoseIsValid == 1 && status == 0

    var smooth: Float? = null

    var smoothState: Int = 0

    var rawVc: Float? = null

    var rawOne: Float? = null

    var rawTwo: Float? = null

    var frontRecordId: String? = null

    var rawIsValid: Int? = null

    var other: String? = null

    var quality: Int = 0

    var status: Int = 0

    var data: String? = null

    var rawUploadState: Int = 0

    var briefUploadState: Int = 0

    var deviceTime: Date? = null
        set(deviceTime) {
            field = deviceTime
            // Runs on every assignment, so timeInfo follows deviceTime, null included.
            timeInfo = deviceTime
        }

    fun updateRecordUUID(): String {
        val sb = StringBuffer()
        // For sensorId "S1" and timeOffset 5, this hashes "S15". A null sensorId is appended as
        // "null".
        sb.append(sensorId).append(timeOffset)
        return EncryptUtils.md5(sb.toString())
    }

    override fun toString(): String {
        return "timeOffset=$timeOffset"
    }

    var autoIncrementColumn: Long? = 0
}
