/*
 * Pairs either an integer with a time offset or a nullable float with a time.
 */
package com.talmeria.xlib.entity

class CalibrationInfo {
    var intValue: Int = 0
    var floatValue: Float? = 0f
    var time: Long = 0
    var timeOffset: Int = 0

    constructor(intValue: Int, timeOffset: Int) {
        this.intValue = intValue
        this.timeOffset = timeOffset
    }

    /**
     * Leaves intValue and timeOffset at 0.
     */
    constructor(floatValue: Float?, time: Long) {
        this.floatValue = floatValue
        this.time = time
    }
}
