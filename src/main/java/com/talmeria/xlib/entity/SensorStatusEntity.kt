/*
 * Carries one sensor status reading: a required state plus optional warm-up, trend, glucose and
 * time fields. remainHour and isPaired are not constructor parameters and stay null until set
 * after construction.
 */
package com.talmeria.xlib.entity

import com.talmeria.xlib.ble.device.DeviceModel
import com.talmeria.xlib.state.SensorStatus
import java.util.Date

class SensorStatusEntity(
    var state: SensorStatus,
    var warmUpRemainTime: Int? = null,
    var glucoseTrend: DeviceModel.GlucoseTrend? = null,
    var glucoseTime: Date? = null,
    var glucose: Float? = null,
    var timeOffset: Int? = null
) {

    var remainHour: Int? = null

    var isPaired: Boolean? = null

    /**
     * timeOffset is printed under the label eventIndex.
     */
    override fun toString(): String {
        return "(state=$state, warmUpRemainTime=$warmUpRemainTime, " +
                "remainHour=$remainHour, glucoseTrend=$glucoseTrend, glucoseTime=$glucoseTime, " +
                "glucose=$glucose, eventIndex=$timeOffset, isPaired=$isPaired)"
    }

}
