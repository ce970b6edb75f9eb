/*
 * Records one sensor: its identity, firmware and model data, stored device key, user, three index
 * counters and upload state. Two setters derive other fields. Setting sensorStartTime recomputes
 * sensorId from deviceSn and the start time, and setting deviceModel resets sensorLifeTime from a
 * fixed table. deviceSn should therefore be set before the start time so that the derived id
 * includes it.
 */
package com.talmeria.xlib.entity

import com.talmeria.xlib.util.EncryptUtils
import java.util.Date

class SensorEntity {
    var idx: Long? = null

    var deviceMac: String? = null

    var version: String? = null

    var deviceSn: String? = null

    var smoothVersion: String? = null

    var sensorId: String? = null

    var sensorStartTime: Date? = null
        set(value) {
            field = value
            // sensorId is derived from the serial number and the start time in seconds
            value?.apply {
                val startTimeIndex = this@SensorEntity.startTimeToIndex(this)
                sensorId = EncryptUtils.md5(this@SensorEntity.deviceSn + startTimeIndex)
            }
        }

    var deviceModel: Int = 0
        set(value) {
            field = value
            // Any write to deviceModel, including the one in setDeviceModel, overwrites a
            // sensorLifeTime set earlier. For example, model 4 gives 10 and model 7 gives 0.
            sensorLifeTime =
                when (value) {
                    0 -> 15
                    1 -> 10
                    2, 5 -> 8
                    3 -> 15
                    4 -> 10
                    else -> 0
                }
        }

    var sensorLifeTime = 0

    var briefIndex = 0

    var rawIndex = 0

    var calIndex = 0

    var deviceKey: ByteArray? = null

    var deviceName: String? = null

    var userId: String? = null

    var other: String? = null

    var isUnpaired: Boolean = false

    var needReplaceInfo: Pair<Boolean, Int>? = null

    var timezone: String? = null

    var uploadState = 0

    constructor()

    constructor(sn: String) {
        deviceSn = sn
    }

    /**
     * Returns 0 for a null date; otherwise it returns the date's milliseconds passed through
     * millisToIntSeconds.
     */
    fun startTimeToIndex(date: Date?): Int{
        return if (date == null) {
            0
        } else {
            millisToIntSeconds(date.time)
        }
    }

    fun setDeviceModel(deviceModel: Int, sensorLifeTime: Int, deviceModelName: String) {
        // deviceModel is assigned first because its setter resets sensorLifeTime; the next line
        // then replaces that value with the caller's.
        this.deviceModel = deviceModel
        this.sensorLifeTime = sensorLifeTime
    }

    val deviceModelName: String
        get() = when (deviceModel) {
            0 -> "1034_GX01S"
            1 -> "1034_GX02S"
            2 -> "1034_GX03S"
            3 -> "1034_GX01"
            4 -> "1034_GX02"
            5 -> "1034_GX03"
            else -> ""
        }

    override fun toString(): String {
        return "SensorEntity(idx=$idx, deviceMac=$deviceMac, version=$version, deviceSn=$deviceSn, " +
                "smoothVersion='$smoothVersion', " +
                "sensorId=$sensorId, sensorStartTime=$sensorStartTime, deviceModel=$deviceModel, " +
                "sensorLifeTime=$sensorLifeTime, briefIndex=$briefIndex, rawIndex=$rawIndex, calIndex=$calIndex, " +
                "deviceKey=${deviceKey?.contentToString()}, " +
                "deviceName=$deviceName, userId=$userId, other=$other, needReplaceInfo=$needReplaceInfo, " +
                "uploadState=$uploadState)"
    }


}
