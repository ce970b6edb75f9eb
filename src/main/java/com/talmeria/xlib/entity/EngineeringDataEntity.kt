/*
 * Carries one engineering data payload tagged with device serial, sensor id, front record id, app
 * time, time zone, DST offset and timestamp. Every field is nullable and starts as null.
 */
package com.talmeria.xlib.entity

class EngineeringDataEntity {
    var frontRecordId: String? = null

    var deviceSn: String? = null

    var sensorId: String? = null

    var data: String? = null

    var appTime: String? = null

    var appTimeZone: String? = null

    var dstOffset: String? = null

    var timestamp: Long? = null

    override fun toString(): String {
        return "EngineeringDataEntity(frontRecordId=$frontRecordId, deviceSn=$deviceSn, sensorId=$sensorId, data=$data, appTime=$appTime, appTimeZone=$appTimeZone, dstOffset=$dstOffset, timestamp=$timestamp)"
    }


}
