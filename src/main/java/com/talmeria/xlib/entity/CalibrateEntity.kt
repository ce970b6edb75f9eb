/*
 * Stores one calibration point for a sensor: reference glucose, cf, offset, validity, index and
 * time offset. updateCalibrationId derives an MD5 id from sensorId and index.
 */
package com.talmeria.xlib.entity

import com.talmeria.xlib.util.EncryptUtils

class CalibrateEntity : BaseEventEntity() {

    var deviceSn: String? = null

    var sensorId: String? = null

    var calibrationId: String? = null

    var referenceGlucose = 0

    var cf = 1f

    var offset = 0f

    var isValid: Int? = null

    var index: Int = 0

    var timeOffset: Int = 0

    var other: String? = null

    var data: String? = null

    fun updateCalibrationId(): String {
        val sb = StringBuffer()
        // For sensorId "A" and index 3, this hashes "A3". A null sensorId is appended as "null".
        sb.append(sensorId).append(index)
        return EncryptUtils.md5(sb.toString())
    }

    override fun toString(): String {
        return "CalibrateEntity(calibrationId=$calibrationId, deviceSn=$deviceSn, referenceGlucose=$referenceGlucose, cf=$cf, offset=$offset, isValid=$isValid, index=$index, timeOffset=$timeOffset, other=$other)"
    }

}
