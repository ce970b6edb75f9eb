/*
 * Keeps the most recent sensor status and tells registered listeners about it. setState fills the
 * pairing and remaining-hour fields from the default transmitter and may clear the reading fields.
 * It then stores the result as the current status and launches each listener in
 * CGMManager.mainScope.
 */
package com.talmeria.xlib.state

import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.util.LogUtil

import kotlinx.coroutines.launch

object StatesManager {
    private val statesListenerList = mutableListOf<StateChangeListener>()
    private var currentStates: SensorStatusEntity? = null

    fun getCurrentStatus() = currentStates
    internal fun getStatus() = currentStates?.state

    fun addStateChangeListener(listener: StateChangeListener) {
        statesListenerList.add(listener)
    }

    fun removeStateChangeListener(listener: StateChangeListener) {
        statesListenerList.remove(listener)
    }

    fun setState(status: SensorStatusEntity) {
        LogUtil.eAiDEX("Set states --> $status")
        TransmitterManager.instance().default.apply {
            // A missing default transmitter leaves isPaired false.
            status.isPaired = this?.isPaired ?: false
            val remainHour = this?.sensorRemainingTime
            // Both -2 and -1 become a null remainHour, while a value such as 48 stays 48.
            status.remainHour = if (remainHour == -2 || remainHour == -1) null else remainHour
            // With -1, the warm-up and reading fields are wiped unless the state is
            // SENSOR_STATUS_EXPIRATION.
            if (remainHour == -1 && status.state != SensorStatus.SENSOR_STATUS_EXPIRATION) {
                status.warmUpRemainTime = null
                status.glucoseTrend = null
                status.glucoseTime = null
                status.glucose = null
                status.timeOffset = null
            }
        }
        currentStates = status
        // Each listener gets its own coroutine in mainScope and receives the same status object.
        statesListenerList.forEach { listenerCallback ->
            CGMManager.mainScope.launch {
                listenerCallback(status)
            }
        }
    }
}

internal typealias StateChangeListener = (status: SensorStatusEntity) -> Unit
