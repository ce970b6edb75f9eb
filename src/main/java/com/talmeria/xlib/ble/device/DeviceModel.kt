/*
 * Holds shared constants and the abstract base for a paired transmitter. The base keeps the stored
 * SensorEntity, per-session state such as sync indices, the latest reading and expiry, and two
 * groups of change listeners. Subclasses supply the protocol work: message handling, pairing,
 * advertisement parsing, calibration and saving history. reset() returns the session and entity
 * indices to their starting values for a new sensor. DeviceInitializationTool fills the glucose
 * fields from the database when a device is restored.
 */
package com.talmeria.xlib.ble.device

import com.talmeria.retro.BaseSmoothGlucose
import com.talmeria.retro.SmoothGlucose
import com.talmeria.xlib.entity.CalibrationInfo
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.util.TimeUtils
import com.microtechmd.blecomm.controller.AidexXController
import com.microtechmd.blecomm.controller.BleControllerProxy
import com.microtechmd.blecomm.entity.BleMessage
import com.microtechmd.blecomm.parser.AidexXHistoryEntity
import java.time.Instant
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

const val NOTIFY_DATA_CHANGE = 11111

const val NOTIFY_ENGINEERING_DATA_CHANGE = 22222

/**
 * Passed to SmoothGlucose as the size given to retroGlucose.
 */
const val GLUCOSE_NUM_ONE_DAY = 288

const val DELAY_A_WHILE = 2000L

const val X_NAME = "AiDEX X"

const val LINX_NAME = "LinX"

/**
 * A paired transmitter: its stored entity, the state read from its broadcasts and the listeners
 * told when new readings are saved. TransmitterModel speaks the AiDEX X protocol.
 */
abstract class DeviceModel(open val entity: SensorEntity) {
    enum class GlucoseTrend { FAST_FALL, FALL, SLOW_FALL, STEADY, SLOW_UP, UP, FAST_UP, UNKNOWN }

    enum class GlucoseLevel { LOW, NORMAL, HIGH }

    data class CalibrationState(
        val isPaired: Boolean,
        val isSensorExpired: Boolean,
        val isCalibrationBitOk: Boolean,
        val withIn6Hrs: Boolean,
        val isBleOpen: Boolean,
        val isAdvertising: Boolean
    )

    /**
     * disconnect() calls this through a safe call, so it does nothing while no controller is set.
     */
    var controller: BleControllerProxy? = null
    /**
     * The next-index counters start at 1, and reset() puts them back to 1; the target indices
     * start at 0.
     */
    var nextEventIndex = 1
    var nextFullEventIndex = 1
    var nextCalIndex = 1
    var targetEventIndex = 0
    var targetCalIndex = 0
    var latestReceiveAdTime = 0L
    var latestAdTime = 0L
    var lastSignalTime = 0L
    var glucose: Float? = null
    var glucoseLevel: GlucoseLevel? = null
    var glucoseTrend: GlucoseTrend? = null
    var lastHistoryTime: Date? = null
    var latestHistory: AidexXHistoryEntity? = null
    var isHistoryValid = false
    var isSensorExpired = false
    /**
     * Emptied by reset() together with the other per-sensor state.
     */
    val malFunctionList = mutableListOf<Int>()

    /** The last broadcast's time offset and calTemp bits. */
    var latestAdInfo: Pair<Int, Int>? = null
    var onCalibrationPermitChange: ((CalibrationState) -> Unit)? = null
    var isGettingTransmitterData = false

    /** Smooths the readings as they are saved, over the window set by SmoothGlucose.init. */
    val retroGlucose: BaseSmoothGlucose = SmoothGlucose(GLUCOSE_NUM_ONE_DAY)

    /**
     * Needs both a stored device key and the entity not marked as unpaired.
     */
    val isPaired: Boolean
        get() = entity.deviceKey != null && !entity.isUnpaired

    /** Minutes since the newest reading, null without one. */
    val minutesAgo: Int?
        get() = lastHistoryTime?.let { ((TimeUtils.getCurrentMillis() - it.time) / TimeUtils.oneMinuteMillis).toInt() }

    /**
     * There are two listener schemes: a single nullable slot and a list. The no-argument remove
     * methods clear only the slot, and the one-argument ones touch only the list.
     */
    var dataChangeListener: OnDataChangeListener? = null
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while another thread iterates the
     * list, with no ConcurrentModificationException.
     */
    val onDataChangeListenerList: MutableList<OnDataChangeListener> = CopyOnWriteArrayList()
    var onEngineeringDataChangeListener: OnDataChangeListener? = null
    val engineeringDataChangeListenerList: MutableList<OnDataChangeListener> = CopyOnWriteArrayList()

    fun addDataChangeListener(listener: OnDataChangeListener) {
        onDataChangeListenerList.add(listener)
    }

    fun removeDataChangeListener() {
        dataChangeListener = null
    }

    fun removeDataChangeListener(listener: OnDataChangeListener) {
        onDataChangeListenerList.remove(listener)
    }

    fun addOnEngineeringDataChangeListener(listener: OnDataChangeListener) {
        engineeringDataChangeListenerList.add(listener)
    }

    fun removeOnEngineeringDataChangeListener() {
        onEngineeringDataChangeListener = null
    }

    fun removeOnEngineeringDataChangeListener(listener: OnDataChangeListener) {
        engineeringDataChangeListenerList.remove(listener)
    }

    /** Stores the sensor's start time read from the transmitter, which also gives its sensorId. */
    fun updateStart(sensorStartTime: Pair<Date, Instant>) {
        // Records the phone's default zone at the time of the call. Only the Date half of the pair
        // is stored; the Instant is not kept.
        entity.timezone = TimeZone.getDefault().id
        entity.sensorStartTime = sensorStartTime.first
    }

    /** A new sensor on the same transmitter: every index and reading starts again. */
    fun reset() {
        // Entity indices go back to 0 while the model's next-index counters go back to 1, and the
        // replace flag is dropped, so DeviceInitializationTool will rescan errors.
        entity.sensorStartTime = null
        entity.briefIndex = 0
        entity.rawIndex = 0
        entity.calIndex = 0
        entity.needReplaceInfo = null
        nextEventIndex = 1
        nextFullEventIndex = 1
        nextCalIndex = 1
        glucose = null
        latestHistory = null
        lastHistoryTime = null
        isSensorExpired = false
        malFunctionList.clear()
        // Empties the smoothing window so readings from the old sensor do not carry into the new
        // one.
        retroGlucose.clear()
    }

    fun disconnect() {
        controller?.disconnect()
    }

    /**
     * Each concrete transmitter model implements the members below.
     */
    abstract val aidexController: AidexXController?
    abstract val isDataValid: Boolean
    abstract val sensorRemainingTime: Int
    abstract val calibrationState: CalibrationState
    abstract fun observerMessage()
    abstract fun onMessage(message: BleMessage)
    abstract suspend fun savePair(block: suspend (Boolean) -> Unit)
    abstract suspend fun clearPairInfo(removeDb: () -> Unit)
    /**
     * DeviceInitializationTool calls this with the last stored glucose, which may be null.
     */
    abstract fun getGlucoseLevel(glucoseValue: Float?): GlucoseLevel?
    abstract fun handleAdvertisement(data: ByteArray, type: Int)
    abstract fun isAllowCalibration(): Boolean
    abstract fun calibration(info: CalibrationInfo)
    abstract fun saveBriefHistoryFromConnect(data: ByteArray)
    abstract fun saveRawHistoryFromConnect(data: ByteArray)
}
