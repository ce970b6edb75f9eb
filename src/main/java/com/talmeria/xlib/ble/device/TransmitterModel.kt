/*
 * Tracks one paired sensor and keeps its stored glucose, raw and calibration records in step with
 * what the sensor reports. Controller replies pass through the shared message callback to
 * MessageDistributor and then to onMessage. Advertisements and pushed notifications update
 * glucose, trend, sensor state and malfunction flags, then decide whether to fetch brief records,
 * raw records or calibrations. Three cursors (nextEventIndex, nextFullEventIndex, nextCalIndex)
 * hold the next record index to request; each save writes through HistoryDAO, moves its cursor to
 * the last saved index plus one, persists the entity, and may request the next page. Range replies
 * record the oldest index the sensor still holds, and requests are raised to it. Models must be
 * built through instance(), which seeds the cursors from the stored indices and attaches the
 * controller callback.
 */
package com.talmeria.xlib.ble.device

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import com.talmeria.retro.SmoothGlucose
import com.talmeria.xlib.BuildConfig
import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.MessageObserver
import com.talmeria.xlib.ble.ota.OtaManager
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.entity.CalibrationInfo
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.service.DataUploadUtil
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.state.StatesManager
import com.talmeria.xlib.util.ByteUtils
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.SDKScope
import com.talmeria.xlib.util.TimeUtils
import com.talmeria.xlib.util.manager.ThresholdManager
import com.talmeria.xlib.util.millisToHours
import com.talmeria.xlib.util.roundTwoDigits
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import com.talmeria.xlib.util.toHistoryDate
import com.microtechmd.blecomm.constant.AidexXOperation
import com.microtechmd.blecomm.controller.AidexXController
import com.microtechmd.blecomm.controller.BleController
import com.microtechmd.blecomm.controller.BleControllerProxy
import com.microtechmd.blecomm.entity.BleMessage
import com.microtechmd.blecomm.parser.AidexXAbstractEntity
import com.microtechmd.blecomm.parser.AidexXBroadcastEntity
import com.microtechmd.blecomm.parser.AidexXHistoryEntity
import com.microtechmd.blecomm.parser.AidexXInstantHistoryEntity
import com.microtechmd.blecomm.parser.AidexXParser
import com.microtechmd.blecomm.parser.AidexXRawHistoryEntity
import java.math.RoundingMode
import java.time.Instant
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The constructor is private so the cursors and controller are set only through the companion
 * instance() factory.
 */
class TransmitterModel private constructor(override val entity: SensorEntity) : DeviceModel(entity) {

    /**
     * The distributor is cleared before this model registers, so its observer receives every
     * message the callback sends from then on.
     */
    override fun observerMessage() {
        MessageDistributor.instance().clear()
        MessageDistributor.instance().observer(object : MessageObserver {
            override fun onMessage(message: BleMessage) {
                this@TransmitterModel.onMessage(message)
            }
        })
    }

    /**
     * Branches that save data or process pushes run in sdkScope coroutines, so onMessage returns
     * before those saves finish and later messages can arrive meanwhile.
     */
    override fun onMessage(message: BleMessage) {
        LogUtil.localAndInner("onMessage=$message")
        val data = message.data
        val operation = message.operation
        when (operation) {
            AidexXOperation.GET_BOOT_VERSION -> {
                // The boot version is merged only when a non-empty "ota.info" JSON is already
                // stored; with no stored value the reply is ignored.
                SharedPreferencesUtils.instance().getStringParam("ota.info")?.takeIf { it.isNotEmpty() }
                    ?.let {
                        val ota = JSONObject(it)
                        val bootVersion = ByteUtils.getBootVersion(message.data)
                        ota.put("bootNewVersion", bootVersion)
                        LogUtil.xLogE("OTA 更新 boot version " + ota.optString("bootNewVersion"))
                        SharedPreferencesUtils.instance().putStringParam("ota.info", ota.toString())
                        // The OTA info is uploaded here only when no further version check is
                        // pending; otherwise the upload is left to another path.
                        if (!OtaManager.instance().needCheckOtaVersion()) {
                            OtaManager.instance().uploadOtaInfo()
                        }
                    }
            }


            AidexXOperation.ADVERTISE -> {
                if (message.isSuccess) {
                    // Packets less than 500 ms after the previous one are dropped, but the
                    // timestamp is still refreshed. Example: with packets at 0, 400 and 800 ms,
                    // the one at 0 is handled, and the ones at 400 and 800 are both dropped
                    // because each is compared with the one just before it.
                    if (SystemClock.elapsedRealtime() - latestReceiveAdTime > 500) {
                        latestReceiveAdTime = SystemClock.elapsedRealtime()
                        handleAdvertisement(message.data, 1)
                    } else {
                        LogUtil.eAiDEX("Advertising interval < 300")
                        latestReceiveAdTime = SystemClock.elapsedRealtime()
                    }
                }
            }

            // After a new-sensor command, a failure sets the state back to normal and a success
            // resets the default transmitter. The OTA step then either reads the bootloader
            // version, whose reply lands in GET_BOOT_VERSION, or uploads the OTA info.
            AidexXOperation.SET_NEW_SENSOR -> {
                OtaManager.instance().setHasDoNewSensor(true)
                if (!message.isSuccess) {
                    StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_NORMAL, null, null, null, null, null))
                } else {
                    TransmitterManager.instance().default?.reset()
                }
                if (BuildConfig.keepAlive) {
                    // With keepAlive, broadcastData is read after DELAY_A_WHILE and its value is
                    // discarded. The matching GET_BROADCAST_DATA reply is handled as a type 2
                    // advertisement.
                    sdkScope.launch {
                        delay(DELAY_A_WHILE)
                        aidexController?.broadcastData
                    }
                }
                if (OtaManager.instance().needCheckOtaVersion()) {
                    AidexBleAdapter.instance?.readBootLoaderVersion()
                } else {
                    OtaManager.instance().uploadOtaInfo()
                }
            }

            // A reply that checkToDate cannot turn into a date pair is ignored. Otherwise the
            // start time is stored and, with keepAlive, the long connection is started.
            AidexXOperation.GET_START_TIME -> ByteUtils.checkToDate(data)?.let {
                sdkScope.launch { startTimeAppend(it) }
            }

            // acknowledged operations without further handling
            7, 3, 17, 4877, 6, 5 -> {}
            // The payload holds three little-endian 16-bit indices: brief start, raw start and
            // newest event. Example: data[0]=0x10 and data[1]=0x02 give (0x02 shl 8) + 0x10 = 528.
            // Shorter payloads are ignored and leave the old range values in place.
            AidexXOperation.GET_HISTORY_RANGE -> if (data.isNotEmpty() && data.size >= 6) {
                briefRangeStartIndex = (data[1].toInt() and 0xff shl 8) + (data[0].toInt() and 0xff)
                rawRangeStartIndex = (data[3].toInt() and 0xff shl 8) + (data[2].toInt() and 0xff)
                newestEventIndex = (data[5].toInt() and 0xff shl 8) + (data[4].toInt() and 0xff)
                LogUtil.eAiDEX("get history range --> brief start:" + briefRangeStartIndex
                        + ", raw start:" + rawRangeStartIndex
                        + ", newest:" + newestEventIndex)
                // dataTypeNeedSync is set just before getHistoryRange is requested and is not
                // reset here. A cursor below the range start is raised to it because records older
                // than that are no longer available from the sensor.
                if (dataTypeNeedSync == 1) {
                    if (nextEventIndex < briefRangeStartIndex) {
                        nextEventIndex = briefRangeStartIndex
                    }
                    aidexController?.getHistories(nextEventIndex)
                    LogUtil.eAiDEX("Get brief from index : $nextEventIndex")
                } else if (dataTypeNeedSync == 2) {
                    if (nextFullEventIndex < rawRangeStartIndex) {
                        nextFullEventIndex = rawRangeStartIndex
                    }
                    aidexController?.getRawHistories(nextFullEventIndex)
                    LogUtil.eAiDEX("Get raw from index : $nextFullEventIndex")
                }
            }

            // Two little-endian 16-bit indices give the oldest and newest calibration. No fetch is
            // sent from here; the next calRunnable run or advertisement uses these values.
            AidexXOperation.GET_CALIBRATION_RANGE -> if (data.isNotEmpty() && data.size >= 4) {
                calRangeStartIndex = (data[1].toInt() and 0xff shl 8) + (data[0].toInt() and 0xff)
                newestCalIndex = (data[3].toInt() and 0xff shl 8) + (data[2].toInt() and 0xff)
                LogUtil.eAiDEX("get calibration range --- cal start:" + calRangeStartIndex
                        + ", cal newest:" + newestCalIndex)
            }

            // Replies to an explicit calibration request are saved without checking their index.
            // Auto-update calibrations pass true, so a record whose index does not match
            // nextCalIndex is dropped.
            AidexXOperation.GET_CALIBRATION -> sdkScope.launch(Dispatchers.IO) { saveCalHistory(message.data, false) }
            AidexXOperation.GET_HISTORIES -> saveBriefHistoryFromConnect(message.data)
            AidexXOperation.GET_HISTORIES_RAW -> saveRawHistoryFromConnect(message.data)
            AidexXOperation.AUTO_UPDATE_CALIBRATION -> sdkScope.launch(Dispatchers.IO) { saveCalHistory(message.data, true) }
            AidexXOperation.AUTO_UPDATE_FULL_HISTORY -> sdkScope.launch { handleLongConnectNotify(data) }
            // The expired flag set here is recomputed from the status bits on the next
            // advertisement or push, so a later packet can clear it again.
            AidexXOperation.AUTO_UPDATE_SENSOR_EXPIRED -> {
                isSensorExpired = true
                StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_EXPIRATION, null, null, null, null, null))
            }

            // Broadcast data fetched over the connection is handled as type 2, which never starts
            // the long connection again.
            AidexXOperation.GET_BROADCAST_DATA -> handleAdvertisement(data, 2)
        }
    }

    /**
     * Runs on the main looper. It delivers data-change notifications to the single listener and
     * then to the listener lists, and it also runs the 150 ms delayed fetch runnables.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                NOTIFY_DATA_CHANGE -> {
                    LogUtil.eAiDEX("NOTIFY_DATA_CHANGE")
                    dataChangeListener?.onDataChange()
                    if (onDataChangeListenerList.isNotEmpty()) {
                        for (listener in onDataChangeListenerList) {
                            listener.onDataChange()
                        }
                    }
                }

                // The engineering notification is sent only from saveRawHistory, delayed and
                // collapsed so that a run of raw pages triggers one callback.
                NOTIFY_ENGINEERING_DATA_CHANGE -> {
                    LogUtil.eAiDEX("NOTIFY_ENGINEERING_DATA_CHANGE")
                    onEngineeringDataChangeListener?.onDataChange()
                    if (engineeringDataChangeListenerList.isNotEmpty()) {
                        for (listener in engineeringDataChangeListenerList) {
                            listener.onDataChange()
                        }
                    }
                }
            }
        }
    }

    private val sdkScope = SDKScope.instance()
    /**
     * Oldest brief index the sensor still holds, from the last GET_HISTORY_RANGE reply. It stays 0
     * until a reply arrives, so no raising happens before then.
     */
    private var briefRangeStartIndex = 0
    private var rawRangeStartIndex = 0
    private var calRangeStartIndex = 0
    /**
     * Reused buffer for calibration rows. It is cleared at the start of each saveCalHistory and
     * again after a failed insert or a full save.
     */
    private val tempCalList: MutableList<CalibrateEntity> = ArrayList()
    /**
     * Newest event index from the last range reply. When it equals targetEventIndex the cached
     * range is treated as current and a fetch goes out without asking for the range again.
     */
    private var newestEventIndex = 0
    private var newestCalIndex = 0

    /**
     * 1:brief
     * 2:raw
     */
    var dataTypeNeedSync = 0
    /**
     * When the cached range is current, the brief fetch is sent at once. Otherwise the range is
     * requested with dataTypeNeedSync = 1, so the range reply sends the fetch. The runnable is
     * re-posted after removeCallbacks, so a burst of pushes within 150 ms gives one request.
     */
    private val briefRunnable = Runnable {
        if (newestEventIndex == targetEventIndex) {
            if (nextEventIndex < briefRangeStartIndex) {
                nextEventIndex = briefRangeStartIndex
            }
            aidexController?.getHistories(nextEventIndex)
            LogUtil.eAiDEX("Notify triggers get brief history from sensor from index : $nextEventIndex")
        } else {
            dataTypeNeedSync = 1
            aidexController?.getHistoryRange()
        }
    }

    /**
     * If the raw cursor already equals the target, only that single record is requested and no
     * raising is done. Otherwise it follows the same current-range test as the brief runnable,
     * with dataTypeNeedSync = 2.
     */
    private val rawRunnable = Runnable {
        if (nextFullEventIndex == targetEventIndex) {
            aidexController?.getRawHistories(nextFullEventIndex)
            LogUtil.eAiDEX("get raw from $nextFullEventIndex")
        } else if (newestEventIndex == targetEventIndex) {
            if (nextFullEventIndex < rawRangeStartIndex) {
                nextFullEventIndex = rawRangeStartIndex
            }
            aidexController?.getRawHistories(nextFullEventIndex)
            LogUtil.eAiDEX("get raw from $nextFullEventIndex")
        } else {
            dataTypeNeedSync = 2
            aidexController?.getHistoryRange()
        }
    }

    /**
     * If the range is not current, only the calibration range is requested. The range reply does
     * not fetch by itself, so the calibration fetch waits for the next trigger.
     */
    private val calRunnable = Runnable {
        if (newestCalIndex == targetCalIndex) {
            if (nextCalIndex < calRangeStartIndex) {
                nextCalIndex = calRangeStartIndex
            }
            aidexController?.getCalibration(nextCalIndex)
        } else {
            aidexController?.getCalibrationRange()
        }
    }

    /**
     * Data is valid only with a last history time, a glucose value, no malfunction flags, a valid
     * and stable latest record, and minutesAgo between 0 and 15 inclusive. For example, 16 minutes
     * or a negative age gives false.
     */
    override val isDataValid: Boolean
        get() {
            val absAgo = minutesAgo
            lastHistoryTime ?: return false
            glucose ?: return false
            if (malFunctionList.isNotEmpty()
                || !isHistoryValid
                || absAgo == null
            ) {
                return false
            }
            return absAgo in 0..15
        }


    /**
     * The key and MAC come from the current controller, and the smoothing library version is
     * stored with the pairing. The callback receives the result of the insert.
     */
    override suspend fun savePair(block: suspend (Boolean) -> Unit) {
        val controller: BleController? = controller
        entity.deviceKey = controller?.key
        entity.deviceMac = controller?.mac
        entity.deviceName = entity.deviceName
        entity.smoothVersion = SmoothGlucose.getVersion()
        val inserted = TransmitterDAO.insertTransmitter(entity)
        block(inserted)
    }

    /**
     * With keepAlive, the link is disconnected and there is a one-second wait before the
     * unregister and the rest of the cleanup. Setting isUnpaired makes later saves stop before
     * TransmitterDAO.updateTransmitter, so late replies do not write the cleared entity back.
     */
    override suspend fun clearPairInfo(removeDb: () -> Unit) {
        if (BuildConfig.keepAlive) {
            controller?.disconnect()
            controller?.unregister()
            controller = null
            delay(1000)
        } else {
            controller?.unregister()
            controller = null
        }
        AidexBleAdapter.instance?.stopBtScan(false)
        LogUtil.dAiDEX("close retroGlucose")
        entity.deviceKey = null
        entity.sensorStartTime = null
        entity.briefIndex = 0
        entity.rawIndex = 0
        entity.calIndex = 0
        entity.isUnpaired = true
        TransmitterManager.instance().removeDefault()
        TransmitterManager.instance().removeDb { removeDb.invoke() }
    }



    /**
     * Bits 0 to 5 of the latest status, filled by refreshSensorState. Bit 0 together with calTemp
     * bit 0 separates a new sensor (both set) from an expired one (status set, calTemp clear).
     */
    private val statusBitArray = IntArray(6)
    private val calTempBitArray = IntArray(6)
    /**
     * This is null whenever the controller is not an AidexXController, and then every request made
     * through it is skipped by the safe calls.
     */
    override val aidexController: AidexXController?
        get() = controller as? AidexXController

    /**
     * Both bounds are inclusive, and hyper is tested first: a value equal to
     * ThresholdManager.hyper is HIGH, and one equal to hypo is LOW.
     */
    override fun getGlucoseLevel(glucoseValue: Float?): GlucoseLevel? {
        return when {
            glucoseValue == null -> null
            glucoseValue >= ThresholdManager.hyper -> GlucoseLevel.HIGH
            glucoseValue <= ThresholdManager.hypo -> GlucoseLevel.LOW
            else -> GlucoseLevel.NORMAL
        }
    }

    /**
     * type 1 is an advertisement received over the air; type 2 is broadcast data parsed from a
     * connection reply. Only type 1 with keepAlive starts the long connection.
     */
    override fun handleAdvertisement(
        data: ByteArray, type: Int
    ) {
        // A packet that cannot be parsed returns before the signal timestamps are refreshed.
        val advertising = AidexXParser.getBroadcast(data) ?: return
        LogUtil.localAndInner("Advertising (type:$type) --> $advertising")
        latestAdTime = SystemClock.elapsedRealtime()
        lastSignalTime = SystemClock.elapsedRealtime()
        // When the new-sensor bits are set, the state is reported and the rest of the packet is
        // ignored.
        if (refreshSensorState(advertising.abstractEntity.status, advertising.abstractEntity.calTemp)) {
            return
        }
        val timeOffset = advertising.abstractEntity.timeOffset
        // Record times are the offset added to the start time. Without a start time, it is
        // requested (the reply arrives as GET_START_TIME) and this packet is dropped.
        entity.sensorStartTime?:kotlin.run {
            aidexController?.startTime
            return
        }
        val list = advertising.history
        latestAdInfo = Pair(advertising.abstractEntity.timeOffset, advertising.abstractEntity.calTemp)
        if (list.isNotEmpty()) {
            // Glucose changes only when the newest offset differs from the last packet. It uses
            // malFunctionList and isSensorExpired from the previous packet, because both are
            // recomputed further down.
            val isSameTimeOffset: Boolean = latestHistory?.timeOffset == list[0].timeOffset
            if (!isSameTimeOffset) {
                glucose = if (malFunctionList.isNotEmpty() || isSensorExpired || list[0].glucose < 0) {
                    null
                } else {
                    list[0].glucose.toFloat()
                }
            }
            latestHistory = list[0]
            isHistoryValid = latestHistory?.isValid == 1 && latestHistory?.status == 0
            glucoseLevel = getGlucoseLevel(glucose)

            latestHistory?.let {
                // The trend is updated only for offsets of 60 and above, the same point where the
                // warm-up state below ends.
                val hasDelay = it.timeOffset >= 60
                lastHistoryTime = it.timeOffset.toHistoryDate(entity.sensorStartTime!!)
                if (hasDelay) {
                    updateTrend(advertising.abstractEntity)
                }
            }

            isSensorExpired = statusBitArray[0] == 1 && calTempBitArray[0] == 0
            // The calibration callback gets "within limit" as timeOffset < 360 and "calibration
            // bit ok" from calTemp bit 1.
            if (onCalibrationPermitChange != null) {
                onCalibrationPermitChange!!.invoke(
                    CalibrationState(
                        true,
                        isSensorExpired,
                        calTempBitArray[1] != 1,
                        timeOffset < 360,
                        true,
                        false
                    )
                )
            }
            // The malfunction list is rebuilt in the order 32, 8, 2, and the state choice below
            // looks only at element 0. For example, with status bits 5 and 1 set the list is [32,
            // 2] and the state is REPLACE_0. This path reads only bits 5, 3 and 1.
            malFunctionList.clear()
            if (statusBitArray[5] == 1) {
                malFunctionList.add(32)
            }
            if (statusBitArray[3] == 1) {
                malFunctionList.add(8)
            }
            if (statusBitArray[1] == 1) {
                malFunctionList.add(2)
            }

            val needReplaceInfo: Pair<Boolean, Int>? = entity.needReplaceInfo
            // The replace flag wins first. Offsets outside 0..59, including negative ones, go to
            // the malfunction and validity checks. Otherwise the state is warm-up with 60 - offset
            // left, so offset 45 reports 15.
            when {
                needReplaceInfo?.first == true -> StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_REPLACE_1, null, null, null, null, null))
                !(timeOffset in 0..59) -> if (malFunctionList.isNotEmpty()) {
                    if (malFunctionList[0] == 32) {
                        StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_REPLACE_0, null, null, null, null, timeOffset))
                    } else if (malFunctionList[0] == 2) {
                        StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_NORMAL, null, glucoseTrend, lastHistoryTime, latestHistory?.glucose?.toFloat(), timeOffset))
                    } else {
                        StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_MALFUNCTION, null, null, null, null, timeOffset))
                    }
                } else {
                    if (latestHistory?.isValid != 1) {
                        StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_DATA_NOT_VALID, null, null, null, null, null))
                    } else {
                        if (latestHistory?.status == 1) {
                            StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_STABLING, null, null, null, null, null))
                        } else {
                            StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_NORMAL, null, glucoseTrend, lastHistoryTime, latestHistory?.glucose?.toFloat(), timeOffset))
                        }
                    }
                } else -> StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_WARMUP, 60 - timeOffset, null, null, null, timeOffset))
            }

            targetEventIndex = latestHistory?.timeOffset ?: 1
            // While the brief cursor has not passed the newest offset, the function returns at the
            // end of this block. Raw and calibration syncing are considered only once
            // nextEventIndex is beyond targetEventIndex.
            if (nextEventIndex <= targetEventIndex) {
                // When the cursor is inside the offsets the broadcast carries, the records are
                // saved straight from the packet instead of fetching them over the connection.
                if (isNextInBroadcast(nextEventIndex, list)) {
                    sdkScope.launch { handleAdvertisementAppend(list, advertising) }
                    //type为2的时候是从LongConnect中解析Broadcast得来的，不需要再开启LongConnect
                    if (BuildConfig.keepAlive && type == 1) {
                        startLongConnect()
                    }
                } else {
                    if (BuildConfig.keepAlive && type == 1) {
                        startLongConnect()
                    } else {
                        // Without the long connection, a brief fetch is sent only when the cursor
                        // is strictly behind the target. An equal cursor that is not covered by
                        // the broadcast sends nothing.
                        if (latestHistory != null && targetEventIndex > nextEventIndex) {
                            if (newestEventIndex == targetEventIndex) {
                                if (nextEventIndex < briefRangeStartIndex) {
                                    nextEventIndex = briefRangeStartIndex
                                }
                                aidexController?.getHistories(nextEventIndex)
                                LogUtil.eAiDEX("Advertising triggers get brief history from sensor from index : $nextEventIndex")
                            } else {
                                dataTypeNeedSync = 1
                                aidexController?.getHistoryRange()
                            }
                        }
                    }
                }
                return
            }
            //两个rawData的timeOffset相差5分钟才同步一次
            if (BuildConfig.keepAlive && type == 1) {
                startLongConnect()
            } else {
                // The raw fetch needs the cursor to lag by at least 5, unless the sensor is
                // expired, in which case any lag is enough. Example: with nextFullEventIndex 100,
                // a target of 104 sends nothing and 105 fetches.
                if (targetEventIndex >= nextFullEventIndex + 5 || targetEventIndex >= nextFullEventIndex && isSensorExpired) {
                    if (newestEventIndex == targetEventIndex) {
                        if (nextFullEventIndex < rawRangeStartIndex) {
                            nextFullEventIndex = rawRangeStartIndex
                        }
                        aidexController?.getRawHistories(nextFullEventIndex)
                        LogUtil.eAiDEX("get raw from $nextFullEventIndex")
                    } else {
                        dataTypeNeedSync = 2
                        aidexController?.getHistoryRange()
                    }
                    return
                }
                // A calibration fetch happens only when the cursor has not passed the calibration
                // index in the advertisement. The range is asked for first unless its cached
                // newest index matches.
                val calIndex = advertising.abstractEntity.calIndex
                if (nextCalIndex <= calIndex) {
                    if (newestCalIndex == calIndex) {
                        if (nextCalIndex < calRangeStartIndex) {
                            nextCalIndex = calRangeStartIndex
                        }
                        aidexController?.getCalibration(nextCalIndex)
                    } else {
                        aidexController?.getCalibrationRange()
                    }
                }
            }
        } else {
            // An advertisement with no history updates the state only during warm-up offsets
            // 0..59; other states are left as they were.
            if (timeOffset in 0..59) {
                val warmUpAdStatus = SensorStatusEntity(SensorStatus.SENSOR_STATUS_WARMUP, 60 - timeOffset, null, null, null, timeOffset)
                StatesManager.setState(warmUpAdStatus)
            }
            if (BuildConfig.keepAlive && type == 1) {
                startLongConnect()
            }
        }
    }

    /**
     * Pushes are ignored while a paged fetch is running (isGettingTransmitterData is set by the
     * continue functions), so a push cannot move the cursors in the middle of paging.
     */
    private fun handleLongConnectNotify(bs: ByteArray) {
        var hasDelay = false
        if (isGettingTransmitterData) {
            return
        }
        val result: AidexXInstantHistoryEntity? = AidexXParser.getAidexXInstantHistory(bs)

        LogUtil.localAndInner("History push : $result")

        result ?: return
        val sensorStartTime = entity.sensorStartTime
        if (sensorStartTime == null) {
            aidexController?.startTime
            return
        }
        // Unlike the advertisement path, latestAdInfo is stored before the new-sensor check, so
        // calibrationState still sees this packet's offset and calTemp.
        latestAdInfo = Pair(result.abstractEntity.timeOffset, result.abstractEntity.calTemp)
        if (refreshSensorState(result.abstractEntity.status, result.abstractEntity.calTemp)) {
            return
        }
        val timeOffset: Int = result.abstractEntity.timeOffset
        latestAdTime = SystemClock.elapsedRealtime()
        lastSignalTime = SystemClock.elapsedRealtime()
        latestHistory = result.history

        latestHistory?.let {
            hasDelay = it.timeOffset >= 60
            // Checked before lastHistoryTime is overwritten, so repeated pushes of the same record
            // do not apply the trend again.
            val isEffectiveHistory = it.timeOffset.toHistoryDate(entity.sensorStartTime!!) != lastHistoryTime
            // Glucose is recomputed on every push, using the malfunction list and expired flag
            // left by the previous packet.
            glucose = if (malFunctionList.isEmpty() && !isSensorExpired && it.glucose >= 0) {
                it.glucose.toFloat()
            } else {
                null
            }
            isHistoryValid = latestHistory?.isValid == 1 && latestHistory?.status == 0
            glucoseLevel = getGlucoseLevel(glucose)
            lastHistoryTime = it.timeOffset.toHistoryDate(entity.sensorStartTime!!)
            if (hasDelay && isEffectiveHistory) {
                updateTrend(result.abstractEntity)
            }

            isSensorExpired = statusBitArray[0] == 1 && calTempBitArray[0] == 0

            if (onCalibrationPermitChange != null) {
                onCalibrationPermitChange!!.invoke(
                    CalibrationState(
                        true,
                        isSensorExpired,
                        calTempBitArray[1] != 1,
                        timeOffset < 360,
                        true,
                        false
                    )
                )
            }
            // The push path also reports status bits 2 and 4, so this list can hold up to five
            // codes in the order 32, 8, 4, 16, 2.
            malFunctionList.clear()
            if (statusBitArray[5] == 1) {
                malFunctionList.add(32)
            }
            if (statusBitArray[3] == 1) {
                malFunctionList.add(8)
            }
            if (statusBitArray[2] == 1) {
                malFunctionList.add(4)
            }

            if (statusBitArray[4] == 1) {
                malFunctionList.add(16)
            }
            if (statusBitArray[1] == 1) {
                malFunctionList.add(2)
            }


            when {
                entity.needReplaceInfo?.first == true -> StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_REPLACE_1, null, null, null, null, null))
                timeOffset !in 0..59 -> if (malFunctionList.isNotEmpty()) {
                    if (malFunctionList[0] == 32) {
                        StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_REPLACE_0, null, null, null, null, timeOffset))
                    } else if (malFunctionList[0] == 2) {
                        StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_NORMAL, null, glucoseTrend, lastHistoryTime, latestHistory?.glucose?.toFloat(), timeOffset))
                    } else {
                        StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_MALFUNCTION, null, null, null, null, timeOffset))
                    }

                } else {
                    if (latestHistory?.isValid != 1) {
                        StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_DATA_NOT_VALID, null, null, null, null, null))
                    } else {
                        if (latestHistory?.status == 1) {
                            StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_STABLING, null, null, null, null, null))
                        } else {
                            StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_NORMAL, null, glucoseTrend, lastHistoryTime, latestHistory?.glucose?.toFloat(), timeOffset))
                        }
                    }
                }
                else -> StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_WARMUP, 60 - timeOffset, null, null, null, timeOffset))
            }

            targetEventIndex = latestHistory?.timeOffset ?: 1
            // A cursor behind the target is handled by the delayed runnable and processing stops.
            // A cursor equal to the target saves the pushed record directly.
            if (nextEventIndex <= targetEventIndex) {
                if (nextEventIndex != targetEventIndex) {
                    mHandler.removeCallbacks(briefRunnable)
                    mHandler.postDelayed(briefRunnable, 150L)
                    return
                }
                sdkScope.launch { longConnectNotifyAppend(result) }
            }
            // The raw threshold here is a lag of 4 rather than the advertisement path's 5.
            // Example: with nextFullEventIndex 100, a target of 104 schedules the fetch.
            if (nextFullEventIndex + 4 <= targetEventIndex) {

                mHandler.removeCallbacks(rawRunnable)
                mHandler.postDelayed(rawRunnable, 150L)
                return
            }
        }
        // Calibration is checked only when neither a brief nor a raw fetch was scheduled above, or
        // when the push had no history.
        targetCalIndex = result.abstractEntity.calIndex
        if (nextCalIndex <= targetCalIndex) {
            mHandler.removeCallbacks(calRunnable)
            mHandler.postDelayed(calRunnable, 150L)
        }
    }

    /**
     * This sets dynamic mode 1 and auto-update, then reads broadcastData; the GET_BROADCAST_DATA
     * reply comes back as a type 2 advertisement.
     */
    internal fun startLongConnect() {
        aidexController?.setDynamicMode(1)
        aidexController?.setAutoUpdate()
        aidexController?.broadcastData
    }

    /**
     * Trend buckets: below -30 FAST_FALL, -30..-21 FALL, -20..-11 SLOW_FALL, -10..10 STEADY,
     * 11..20 SLOW_UP, 21..30 UP, above 30 FAST_UP. Example: -25 gives FALL and 15 gives SLOW_UP.
     * UNKNOWN is reached only by values that fall in none of these ranges.
     */
    private fun updateTrend(abstractEntity: AidexXAbstractEntity) {
        glucoseTrend = when {
            abstractEntity.trend < -30 -> GlucoseTrend.FAST_FALL
            abstractEntity.trend !in -30..-21 -> if (abstractEntity.trend !in -20..-11) {
                if (abstractEntity.trend !in -10..10) {
                    if (abstractEntity.trend !in 11..20) {
                        if (abstractEntity.trend !in 21..30) {
                            if (abstractEntity.trend > 30) {
                                GlucoseTrend.FAST_UP
                            } else {
                                GlucoseTrend.UNKNOWN
                            }
                        } else {
                            GlucoseTrend.UP
                        }
                    } else {
                        GlucoseTrend.SLOW_UP
                    }
                } else {
                    GlucoseTrend.STEADY
                }
            } else {
                GlucoseTrend.SLOW_FALL
            }
            else -> GlucoseTrend.FALL
        }
    }

    /**
     * Returns -1 once expired and -2 when there is no start time. Otherwise it returns the
     * remaining life time in hours, rounded up. Example: for a 15-day life started 14 days 23 h 10
     * min ago, the 50 minutes left give 1. Reading it can also set isSensorExpired when nothing is
     * left.
     */
    override val sensorRemainingTime: Int
        get() {
            val lifeTime = entity.sensorLifeTime
            var remainingHours = -1
            if (!isSensorExpired) {
                if (entity.sensorStartTime == null) {
                    return -2
                }
                val endTime: Long = lifeTime * 24L * 60 * 60 * 1000
                val currentTime = TimeUtils.getCurrentMillis()
                val startTime = entity.sensorStartTime!!.time
                val hours = (endTime - (currentTime - startTime)).millisToHours(RoundingMode.CEILING)
                if (hours > 0) {
                    remainingHours = hours
                } else {
                    isSensorExpired = true
                }
            }
            return remainingHours
        }

    /**
     * This check uses only the paired, expired and within-limit flags of calibrationState; the
     * calibration bit, link and advertising flags are ignored.
     */
    override fun isAllowCalibration(): Boolean {
        val state = calibrationState
        return state.isPaired && !state.isSensorExpired && !state.withIn6Hrs
    }

    override fun calibration(info: CalibrationInfo) {
        aidexController?.calibration(info.intValue, info.timeOffset)
    }

    /**
     * withIn6Hrs starts as 21600000 ms (6 h) since the start time, or true if there is none. Once
     * a packet has arrived, it is replaced by offset <= 360. isAdvertising needs a packet within
     * the last 300000 ms (5 minutes). The expired flag comes from sensorRemainingTime, which may
     * itself set isSensorExpired.
     */
    override val calibrationState: CalibrationState
        get() {
            var withIn6Hrs = entity.sensorStartTime?.let {
                TimeUtils.getCurrentMillis() - it.time <= 21600000L
            } ?: run { true }
            val isBleOpen = AidexBleAdapter.instance?.getConnectStatus()?.let {
                it.first == 0 && it.second == 2
            } ?: false
            var calBitOk = true
            var isAdvertising = true
            latestAdInfo?.let {
                calBitOk = it.second.shr(1).and(1) != 1
                withIn6Hrs = it.first <= 360
                isAdvertising = (latestAdTime != 0L && abs(SystemClock.elapsedRealtime() - latestAdTime) <= 300000)
            }
            return CalibrationState(isPaired, sensorRemainingTime == -1, calBitOk, withIn6Hrs, isBleOpen, isAdvertising)
        }

    /**
     * Splits both bytes into their low six bits for the callers' checks. It returns true only for
     * the new-sensor pattern, and the callers then stop handling the packet.
     */
    private fun refreshSensorState(status: Int, calTemp: Int): Boolean {
        for (i in 0..5) {
            statusBitArray[i] = status shr i and 1
            calTempBitArray[i] = calTemp shr i and 1
        }
        if (statusBitArray[0] == 1 && calTempBitArray[0] == 1) {
            StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_NEW_SENSOR, null, null, null, null, null))
            return true
        }
        return false
    }

    /**
     * Assumes the list is non-empty and ordered newest first. Example: offsets [105, 104, 103,
     * 102] with a cursor of 103 gives true, and 106 or 101 gives false.
     */
    private fun isNextInBroadcast(
        nextEventIndex: Int,
        list: List<AidexXHistoryEntity>
    ) = nextEventIndex >= list[list.size - 1].timeOffset && nextEventIndex <= list[0].timeOffset

    /**
     * Returns the newest-first prefix up to and including the cursor's record. Example: offsets
     * [105, 104, 103, 102] with a cursor of 103 give [105, 104, 103].
     */
    internal fun getHistoriesFromBroadcast(
        nextEventIndex: Int,
        list: List<AidexXHistoryEntity>
    ): List<AidexXHistoryEntity> {
        var prefixSize = 0
        var found = false
        for (element in list) {
            if (element.timeOffset != nextEventIndex) {
                prefixSize++
            } else {
                prefixSize++
                found = true
                break
            }
        }
        // no matching entry yields an empty list
        if (!found) {
            prefixSize = 0
        }
        return list.subList(0, prefixSize)
    }

    /**
     * A page is saved only when its first offset equals the cursor, so stale or out-of-order
     * replies are dropped without moving the cursor.
     */
    override fun saveBriefHistoryFromConnect(data: ByteArray) {
        sdkScope.launch(Dispatchers.IO) {
            val histories = AidexXParser.getHistories(data)
            if (histories.isNullOrEmpty()) return@launch
            if (histories.first().timeOffset == nextEventIndex) {
                saveBriefHistory(histories)
            }
        }
    }

    override fun saveRawHistoryFromConnect(data: ByteArray) {
        sdkScope.launch(Dispatchers.IO) {
            val histories = AidexXParser.getRawHistory(data)
            LogUtil.eAiDEX("saveRawHistoryFromConnect: $histories")
            if (histories.isEmpty()) return@launch
            if (histories.first().timeOffset == nextFullEventIndex) {
                LogUtil.eAiDEX("histories.first().timeOffset == nextFullEventIndex ${histories.first().timeOffset}")
                saveRawHistory(histories)
            } else {
                LogUtil.eAiDEX("histories.first().timeOffset != nextFullEventIndex, ${histories.first().timeOffset}, $nextFullEventIndex")
            }
        }
    }

    /**
     * Needs sensorStartTime, because record times are built from it. The cursor moves only after a
     * successful insert. An unpaired entity stops after moving the in-memory cursor, without
     * persisting it or fetching more.
     */
    internal suspend fun saveCalHistory(data: ByteArray, isAutoUpdateCal: Boolean) {
        LogUtil.eAiDEX("saveCalHistory start")
        val trxCalList = AidexXParser.getAidexXCalibration(data)
        if (isAutoUpdateCal) {
            if (trxCalList[0].index != nextCalIndex) {
                LogUtil.eAiDEX("Calibration record index not equal nextCalIndex")
                return
            }
        }
        tempCalList.clear()
        for (trxCal in trxCalList) {
            val cal = CalibrateEntity()
            cal.deviceSn = entity.deviceSn
            cal.sensorId = entity.sensorId
            cal.index = trxCal.index
            cal.timeOffset = trxCal.timeOffset
            cal.timeInfo = trxCal.timeOffset.toHistoryDate(entity.sensorStartTime!!)
            cal.calibrationId = cal.updateCalibrationId()
            cal.cf = trxCal.cf.roundTwoDigits()
            cal.offset = trxCal.offset.roundTwoDigits()
            cal.referenceGlucose = trxCal.referenceGlucose
            cal.isValid = trxCal.isValid
            cal.uploadState = 1
            tempCalList.add(cal)
        }
        if (tempCalList.isEmpty()) return
        val insertCalHistoryList = HistoryDAO.insertCalHistoryList(tempCalList)
        if (!insertCalHistoryList) {
            tempCalList.clear()
            return
        }
        entity.calIndex = trxCalList.last().index
        nextCalIndex = entity.calIndex + 1
        if (entity.isUnpaired) return
        TransmitterDAO.updateTransmitter(entity)
        tempCalList.clear()
        continueCalFetch()
    }


    /**
     * Broadcast and push saves pass isContinuing = false so they do not start paging. Connected
     * fetches keep trends as NaN and are not given a trend value.
     */
    internal suspend fun saveBriefHistory(
        histories: List<AidexXHistoryEntity>,
        isContinuing: Boolean = true, trends: Float = Float.NaN
    ) = withContext(Dispatchers.IO) {
        val start = SystemClock.elapsedRealtime()
        // The error check is skipped once replacement is already flagged, so replace detection is
        // not repeated for every page.
        if (entity.needReplaceInfo?.first != true) {
            DeviceInitializationTool.checkDeviceErrorStatus(this@TransmitterModel, histories)
            LogUtil.eAiDEX("Check error takes " + (SystemClock.elapsedRealtime() - start) + "ms")
        }
        val tempBriefList = ArrayList<CGMHistoryEntity?>()
        for (briefHistory in histories) {
            val cgmHistory = CGMHistoryEntity()
            cgmHistory.appCreateTime = DataUploadUtil.dateFormat.format(Date())
            cgmHistory.sensorId = entity.sensorId
            cgmHistory.timeOffset = briefHistory.timeOffset
            cgmHistory.deviceTime = briefHistory.timeOffset.toHistoryDate(entity.sensorStartTime!!)
            cgmHistory.status = briefHistory.status
            cgmHistory.glucoseIsValid = briefHistory.isValid
            cgmHistory.frontRecordId = cgmHistory.updateRecordUUID()
            cgmHistory.briefUploadState = 1
            cgmHistory.glucose = briefHistory.glucose
            // Warm-up, invalid or unstable records get eventWarning -1. A valid record at or after
            // the replacement offset also gets deviceStatus -1.
            if (cgmHistory.timeOffset >= 60 && cgmHistory.glucoseIsValid == 1 && cgmHistory.status == 0) {
                val needReplaceInfo: Pair<Boolean, Int>? = entity.needReplaceInfo
                if (needReplaceInfo != null) {
                    if (needReplaceInfo.first && briefHistory.timeOffset >= needReplaceInfo.second) {
                        cgmHistory.eventWarning = -1
                        cgmHistory.deviceStatus = -1
                    }
                }
            } else {
                cgmHistory.eventWarning = -1
            }
            tempBriefList.add(cgmHistory)
        }
        if (tempBriefList.isEmpty()) {
            LogUtil.eAiDEX("tempBriefList.isEmpty()")
            tempBriefList.clear()
            return@withContext
        }
        LogUtil.eAiDEX("trends : $trends")
        val insertSuccess = HistoryDAO.insertCgmHistoryList(tempBriefList, trends)
        if (!insertSuccess) return@withContext

        // Listeners are notified as soon as the insert succeeds, before the cursor is moved and
        // persisted.
        mHandler.sendEmptyMessage(NOTIFY_DATA_CHANGE)
        entity.briefIndex = histories.last().timeOffset
        nextEventIndex = entity.briefIndex + 1
        if (entity.isUnpaired) return@withContext
        val updateSuccess = TransmitterDAO.updateTransmitter(entity)
        if (updateSuccess) {
            val takes = SystemClock.elapsedRealtime() - start
            LogUtil.localAndInner("Save History " + histories.first().timeOffset +
                    "-" + histories.last().timeOffset + " takes " + takes + "ms")
            tempBriefList.clear()
            if (isContinuing) continueBriefFetch()
        }
    }

    /**
     * Brief paging comes first, then raw. Raw paging here starts at any lag, not the 5-record gap
     * the advertisement path needs. The flag stays set while pages are outstanding and is cleared
     * once both cursors pass the target.
     */
    private fun continueBriefFetch() {
        if (targetEventIndex >= nextEventIndex) {
            if (nextEventIndex < briefRangeStartIndex) {
                nextEventIndex = briefRangeStartIndex
            }
            aidexController?.getHistories(nextEventIndex)
            LogUtil.eAiDEX("Get brief from index : $nextEventIndex")
            isGettingTransmitterData = true
        } else if (targetEventIndex >= nextFullEventIndex) {
            if (nextFullEventIndex < rawRangeStartIndex) {
                nextFullEventIndex = rawRangeStartIndex
            }
            aidexController?.getRawHistories(nextFullEventIndex)
            LogUtil.eAiDEX("Get raw from index : $nextFullEventIndex")
            isGettingTransmitterData = true
        } else {
            isGettingTransmitterData = false
        }
    }

    /**
     * Uses a strict comparison and does not raise the cursor, so paging stops as soon as the raw
     * cursor reaches the target.
     */
    private fun continueRawFetch() {
        if (targetEventIndex > nextFullEventIndex) {
            aidexController?.getRawHistories(nextFullEventIndex)
            LogUtil.eAiDEX("Get raw from index : $nextFullEventIndex")
            isGettingTransmitterData = true
        } else {
            isGettingTransmitterData = false
        }
    }

    /**
     * Compares against newestCalIndex from the range reply, so the calibration at the newest index
     * itself is not requested again by this chain.
     */
    private fun continueCalFetch() {
        if (newestCalIndex > nextCalIndex) {
            aidexController?.getCalibration(nextCalIndex)
            isGettingTransmitterData = true
        } else {
            isGettingTransmitterData = false
        }
    }

    /**
     * An empty list or a failed DAO call leaves the cursor unchanged, so the same page is asked
     * for again on the next trigger.
     */
    internal suspend fun saveRawHistory(list: List<AidexXRawHistoryEntity>) {
        if (list.isEmpty()) return
        LogUtil.eAiDEX("saveRawHistory  isNotEmpty")
        val updateCgmRawHistoryList = HistoryDAO.updateCgmRawHistoryList(list)
        if (!updateCgmRawHistoryList) {
            LogUtil.eAiDEX("saveRawHistory  fail")
            return
        }
        LogUtil.eAiDEX("saveRawHistory  success")
        entity.rawIndex = list.last().timeOffset
        nextFullEventIndex = entity.rawIndex + 1
        LogUtil.eAiDEX("saveRawHistory entity.isUnpaired  " + entity.isUnpaired)
        if (entity.isUnpaired) return
        TransmitterDAO.updateTransmitter(entity)
        mHandler.removeMessages(NOTIFY_ENGINEERING_DATA_CHANGE)
        mHandler.sendEmptyMessageDelayed(NOTIFY_ENGINEERING_DATA_CHANGE, DELAY_A_WHILE)
        continueRawFetch()
    }

    /**
     * The start time must be stored before any record is saved, since every timestamp is derived
     * from it. A failed insert only logs and skips the long connection.
     */
    private suspend fun startTimeAppend(sensorStartTime: Pair<Date, Instant>) {
        updateStart(sensorStartTime)
        val insert = TransmitterDAO.insertTransmitter(entity)
        if (insert) {
            if (BuildConfig.keepAlive) {
                startLongConnect()
            }
        } else
            LogUtil.eAiDEX("Update sensor start time error")
    }

    /**
     * The prefix is reversed to oldest first, so saveBriefHistory's last() is the newest record
     * and the cursor moves past it. The advertised trend is divided by 10, so 25 becomes 2.5.
     */
    private suspend fun handleAdvertisementAppend(
        adHistories: List<AidexXHistoryEntity>,
        broadcast: AidexXBroadcastEntity,
    ) {
        val list = withContext(Dispatchers.IO) {
            getHistoriesFromBroadcast(nextEventIndex, adHistories)
        }
        if (list.isNotEmpty()) {
            val reversedArray = list.asReversed()
            val trend = broadcast.abstractEntity.trend / 10f
            saveBriefHistory(reversedArray, false, trend)
        }
    }

    /**
     * A push carries one record, which is saved alone along with its scaled trend.
     */
    private suspend fun longConnectNotifyAppend(historyEntity: AidexXInstantHistoryEntity) {
        val list = mutableListOf(historyEntity.history)
        val trend = historyEntity.abstractEntity.trend / 10f
        saveBriefHistory(list, false, trend)
    }

    companion object {
        /**
         * For what 1..3 the response passes through unchanged with state 1. Otherwise byte 0 is
         * the state. Example: [0x00, 0x10, 0x02] gives state 0 and payload [0x10, 0x02], and a
         * single byte gives an empty payload.
         */
        private val messageCallback = object : BleController.MessageCallback {
            override fun onReceive(what: Int, status: Boolean, response: ByteArray?) {
                var msgState = 1
                var params: ByteArray? = response

                if (what in 1..3) {
                    // do nothing
                } else {
                    // the first byte carries the message state, the rest is the payload
                    if (response!!.isNotEmpty()) {
                        params = if (response.size > 1) {
                            ByteUtils.subByte(response, 1, response.size - 1)
                        } else {
                            byteArrayOf()
                        }
                        msgState = response[0].toInt()
                    }
                }
                val message = BleMessage(what, status, params, msgState)
                MessageDistributor.instance().send(message)
            }
        }

        /**
         * Each call builds a new model. Cursors start one past the stored indices, so records that
         * were already saved are not requested again. The controller is given the stored identity
         * and the shared callback.
         */
        @Synchronized
        fun instance(entity: SensorEntity, bleControllerProxy: BleControllerProxy): TransmitterModel {
            val model = TransmitterModel(entity)
            model.nextEventIndex = entity.briefIndex + 1
            model.nextFullEventIndex = entity.rawIndex + 1
            model.nextCalIndex = entity.calIndex + 1
            model.controller = bleControllerProxy
            model.controller?.let {
                it.mac = entity.deviceMac
                it.sn = entity.deviceSn
                it.name = entity.deviceName
                it.key = entity.deviceKey
                it.setMessageCallback(messageCallback)
            }
            return model
        }
    }
}
