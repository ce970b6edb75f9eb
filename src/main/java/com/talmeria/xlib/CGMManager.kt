/*
 * Serves as the single entry point of a Bluetooth glucose-sensor SDK. init reads an optional
 * config appended to the secret, authenticates the account over HTTP when the network is enabled,
 * and then calls realInit. realInit loads the native library, starts a 10-second timer and loads
 * the stored transmitter. Pairing, unpairing, calibration and new-sensor calls first pass checkEnv
 * and then hand off to util objects, whose callbacks report success or numeric error codes.
 * Listeners registered here are also kept in fields and reapplied to every transmitter model that
 * TransmitterManager reports. The trend methods pack history readings into per-day arrays and pass
 * them to CGA.
 */
package com.talmeria.xlib

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.microtechmd.blecomm.controller.AidexXController
import com.microtechmd.blecomm.controller.BleController
import com.microtechmd.blecomm.controller.BleControllerInfo
import com.microtechmd.blecomm.controller.BleControllerProxy
import com.microtechmd.cgat.CGA
import com.talmeria.retro.SmoothGlucose
import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.CommunicationAbnormalListener
import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.device.DeviceModel
import com.talmeria.xlib.ble.device.GLUCOSE_NUM_ONE_DAY
import com.talmeria.xlib.ble.device.OnDataChangeListener
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.operation.NewSensorCallback
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.ble.operation.activate.ActivateUtil
import com.talmeria.xlib.ble.operation.calibrate.CalibrateUtil
import com.talmeria.xlib.ble.operation.pair.OnDeviceDiscoverListener
import com.talmeria.xlib.ble.operation.pair.PairUtil
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.GlucoseTrendEntity
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.net.http.HttpUtil
import com.talmeria.xlib.net.http.RequestCallback
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.service.BtStateChangeReceiver
import com.talmeria.xlib.service.DataUploadUtil
import com.talmeria.xlib.service.TimeChangeReceiver
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.state.StatesManager
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.NetUtil
import com.talmeria.xlib.util.TimeUtils
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// aidex参考值下限
const val GLUCOSE_LOW_LIMIT = 36F
// aidex参考值上限
const val GLUCOSE_UP_LIMIT = 450F

const val TAG = "CGM_LOG"

/**
 * Divides by one day with ceiling rounding, so any partial day counts as a whole day. For example,
 * 1.5 days of milliseconds gives 2, and 0 gives 0.
 */
fun Long.millisToDays(): Int {
    return BigDecimal(this).divide(BigDecimal(TimeUtils.oneDayMillis), RoundingMode.CEILING).toInt()
}

/**
 * Returns a new Calendar in the default time zone, set to midnight at the start of this date's
 * day. The receiver Date is not changed.
 */
fun Date.getStart(): Calendar {
    val start = Calendar.getInstance()
    start.time = this
    start[Calendar.HOUR_OF_DAY] = 0
    start[Calendar.MINUTE] = 0
    start[Calendar.SECOND] = 0
    start[Calendar.MILLISECOND] = 0
    return start
}

/**
 * Returns a new Calendar set to 23:59:59.999 of this date's day. getGlucoseTrends adds one
 * millisecond to this to reach the next midnight.
 */
fun Date.getEnd(): Calendar {
    val end = Calendar.getInstance()
    end.time = this
    end[Calendar.HOUR_OF_DAY] = 23
    end[Calendar.MINUTE] = 59
    end[Calendar.SECOND] = 59
    end[Calendar.MILLISECOND] = 999
    return end
}

/**
 * Meant to be used through instance(). Listener lists, the timer counter and the receivers live on
 * that instance, while context and the coroutine scope live in the companion.
 */
class CGMManager {

    /**
     * Either calls realInit directly or calls it only after account auth succeeds. Failures are
     * reported as codes: 1 when there is no network for the first auth, 2 when any exception is
     * thrown (for example, undecryptable config or invalid JSON), and the auth callback's own
     * codes otherwise.
     */
    fun init(context: Context, secret: String, callback: OperationCallback? = null) {
        try {
            SharedPreferencesUtils.init(context)
            var useNetwork = true
            var s = secret
            // Only a secret longer than 32 characters carries a config. A shorter secret is sent
            // as is, with network use left on.
            if (secret.length > 32) {
                // everything after the first 32 characters is an encrypted JSON config
                val quantum = secret.substring(32)
                val decrypt = AesUtil.decrypt(quantum)

                LogUtil.eAiDEX("decrypt config --> $quantum, $decrypt")

                val config = JSONObject(decrypt)
                // optInt returns 0 when "network" is missing, so a config without that key also
                // turns network use off.
                val netWork: Int? = config.optInt("network")

                s = secret.substring(0, 32)
                LogUtil.eAiDEX("config --> $config")
                if (netWork == 0) {
                    useNetwork = false
                }
            }
            // Both flags get the same value. The timer reads "is.use.network" on every tick to
            // decide whether to upload.
            SharedPreferencesUtils.instance()
                .putBooleanParam("support.device", useNetwork)
            SharedPreferencesUtils.instance()
                .putBooleanParam("is.use.network", useNetwork)

            // Without network there is no token check or auth at all, so pairing later fails with
            // 116 or 118.
            if (!useNetwork) {
                realInit(context, callback)
                return
            }

            // With no stored token, realInit runs only from the auth success callback, so init's
            // callback waits for the HTTP reply.
            if (SharedPreferencesUtils.instance().getStringParam("author.token", "").isEmpty()) {
                if (NetUtil.isNetAvailable(context)) {
                    mainScope.launch {
                        initTask(this@CGMManager, s, context, callback)
                    }
                } else {
                    LogUtil.eAiDEX("init net not available")
                    callback?.onFailure(1)
                }
            } else {
                // With a stored token, realInit does not wait. The background auth has no
                // callback, so its only effect is to refresh the stored token when it succeeds.
                if (NetUtil.isNetAvailable(context)) {
                    mainScope.launch { accountAuth(s) }
                }
                realInit(context, callback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.onFailure(2)
        }
    }

    /**
     * The order matters here. The context and preferences are set before anything reads them, and
     * the transmitter-change listener is installed before loadTransmitter runs, so the loaded
     * model gets the stored listeners. Loading is launched on mainScope, so callback.onSuccess can
     * fire before the transmitter is loaded.
     */
    fun realInit(context: Context, callback: OperationCallback?) {
        try {
            System.loadLibrary("cgat-lib")

            // The companion's context getter uses this value, and so do register, pair and
            // checkEnv.
            applicationContext = context.applicationContext
            SharedPreferencesUtils.init(context)

            //平滑
            SmoothGlucose.init(18, 5)

            // Safe to reach again through a second init, because scheduleTask schedules the timer
            // task only once.
            scheduleTask()

            TransmitterManager.clearOnTransmitterChangeListener()
            TransmitterManager.setOnTransmitterChangeListener(onTransmitterChangeListener)

            mainScope.launch {
                realInitTask()
            }

            SharedPreferencesUtils.instance().getBooleanParam("is.use.network")
            LogUtil.dAiDEX("CGM_LOG --> init success v$version")
            callback?.onSuccess()
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.dAiDEX("CGM_LOG --> init fail v$version, $e")
            callback?.onFailure(2)
        }
    }

    /**
     * java.util.Timer runs the task on its own background thread, which is why the upload work is
     * launched on mainScope instead of being run inline.
     */
    private val mainServiceTimer = Timer()
    /**
     * Runs every 10 seconds. count cycles through 0 to 17 and wraps at 18. On ticks where count is
     * a multiple of 3, a set isGettingTransmitterData flag on the default model is cleared and the
     * tick returns without uploading or incrementing count, so the next tick sees the same count.
     * Uploads happen when count is a multiple of 5: counts 0, 5, 10 and 15. Because of the wrap,
     * the gap from 15 back to 0 is three ticks instead of five.
     */
    private val mainServiceTask = object : TimerTask() {
        override fun run() {
            if (count == 18) {
                count = 0
            }

            // every 30 seconds
            if (count % 3 == 0) {
                val deviceModel = TransmitterManager.instance().default
                if (deviceModel != null && deviceModel.isGettingTransmitterData) {
                    deviceModel.isGettingTransmitterData = false
                    return
                }
            }

            // every 50 seconds
            if (SharedPreferencesUtils.instance().getBooleanParam("is.use.network") && count % 5 == 0) {
                mainScope.launch {
                    syncTask()
                }
            }
            count += 1
        }
    }
    /**
     * Written only by the timer task; it is the tick counter described above.
     */
    var count = 0
    /**
     * A TimerTask can be scheduled only once; java.util.Timer throws IllegalStateException on a
     * second schedule. This flag prevents a repeated realInit from doing that.
     */
    var isTaskScheduled = false

    private fun scheduleTask() {
        if (!isTaskScheduled) {
            // First run after 500 ms, then every 10000 ms.
            mainServiceTimer.schedule(mainServiceTask, 500, 10000)
            isTaskScheduled = true
        }
    }

    /**
     * Called by TransmitterManager when the current transmitter model changes. It copies both the
     * single listeners and the listener lists onto the new model, so listeners added before
     * pairing or before loading still take effect.
     */
    private val onTransmitterChangeListener: (DeviceModel) -> Unit = { model ->
        dataChangeListener?.let { model.dataChangeListener = it }
        onDataChangeListenerList.forEach { model.addDataChangeListener(it) }
        engineeringDataChangeListener?.let { model.onEngineeringDataChangeListener = it }
        engineeringDataChangeListenerList.forEach { model.addOnEngineeringDataChangeListener(it) }
        // Once the transmitter is paired, scanning stops and the time and Bluetooth receivers are
        // registered.
        mainScope.launch {
            if (model.isPaired) {
                AidexBleAdapter.instance?.stopBtScan(true)
                register()
            }
        }
    }

    /**
     * The reply is handled by accountAuthCallback, which stores the token. A null callback, as
     * used by init's background refresh, only updates the token.
     */
    suspend fun accountAuth(secret: String, callback: OperationCallback? = null) {
        HttpUtil.getAsync(Config.accountAuthorizationUrl, accountAuthCallback(callback), hashMapOf("secret" to secret))
    }

    /**
     * Returns false until AidexBleAdapter has been created by pair, startDeviceScan or
     * setOnDeviceDiscoverListener.
     */
    fun isOnConnectStates(): Boolean {
         return AidexBleAdapter.instance?.isConnectState?:false
    }
  
    /**
     * Does nothing if the adapter has not been created yet, so call it after one of the methods
     * that create it.
     */
    fun setCommunicationAbnormalListener(listener: CommunicationAbnormalListener){
        AidexBleAdapter.instance?.onCommunicationAbnormalityListener = listener
    }

    /**
     * The adapter is set up before any checks, so BleController has it even when pairing is
     * rejected. The checks run in order: no network gives 118, no stored token gives 116, then
     * checkEnv runs, and only then does PairUtil.pair start.
     */
    fun pair(sn: String, callback: OperationCallback) {
        context?.let {
            AidexBleAdapter.init(it)
            BleController.setBleAdapter(AidexBleAdapter.instance)
            AidexBleAdapter.instance?.setDiscoverCallback()
        }
        if (!NetUtil.isNetAvailable(context)) {
            callback.onFailure(118)
            return
        } else if (SharedPreferencesUtils.instance().getStringParam("author.token").isNullOrEmpty()) {
            callback.onFailure(116)
            return
        }
        if (!checkEnv(callback)) return
        PairUtil.pair(sn, pairCallback(callback))
    }

    /**
     * Runs the same network and token checks synchronously. checkEnv and the pairing itself run
     * later inside pairTask on mainScope, so permission or Bluetooth failures reach the callback
     * asynchronously.
     */
    fun pair(proxy: BleControllerProxy, callback: OperationCallback) {
        context?.let {
            AidexBleAdapter.init(it)
            BleController.setBleAdapter(AidexBleAdapter.instance)
            AidexBleAdapter.instance?.setDiscoverCallback()
        }
        if (!NetUtil.isNetAvailable(context)) {
            callback.onFailure(118)
            return
        } else if (SharedPreferencesUtils.instance().getStringParam("author.token").isNullOrEmpty()) {
            callback.onFailure(116)
            return
        }
        mainScope.launch {
            pairTask(this@CGMManager, callback, proxy)
        }
    }

    /**
     * Creates new time/time-zone and Bluetooth-state receivers on every call. It is called each
     * time a paired model is reported.
     */
    fun register() {
        timeChangeReceiver = TimeChangeReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED)
        context?.registerReceiver(timeChangeReceiver, intentFilter)

        btStateChangeReceiver = BtStateChangeReceiver()
        btStateChangeReceiver?.register(context)
    }

    /**
     * Sends deviceSn, and adds bluetoothName only when it is not empty, because ifEmpty turns ""
     * into null. The result is mapped by deviceAuthCallback.
     */
    suspend fun deviceAuth(deviceSn: String, bluetoothName: String, callback: OperationCallback) {
        HttpUtil.getAsync(Config.deviceAuthorizationUrl, deviceAuthCallback(callback), hashMapOf<String, Any>("deviceSn" to deviceSn).apply { bluetoothName.ifEmpty { null }?.let { put("bluetoothName", it) } })
    }

    /**
     * unpair and delete differ only in the boolean passed to PairUtil.unpair and in which callback
     * wrapper is used. Both reload the transmitter on success.
     */
    fun unpair(callback: OperationCallback) {
        if (!checkEnv(callback)) return

        PairUtil.unpair(false, unpairCallback(callback))
    }

    fun delete(callback: OperationCallback) {
        if (!checkEnv(callback)) return

        PairUtil.unpair(true, deleteCallback(callback))
    }

    /**
     * Returns false without calling the callback when no context can be found. On API 31 (S) and
     * above it checks BLUETOOTH_SCAN and BLUETOOTH_CONNECT; below that it checks the location
     * permissions. The checks do not stop at the first failure: a missing permission together with
     * Bluetooth being off calls onFailure twice, once with the permission code and once with 115.
     */
    fun checkEnv(callback: OperationCallback): Boolean {
        return context?.let {
            var isSuccess = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                instance().checkPermissions(it, Bluetooth) {
                    isSuccess = false
                    callback.onFailure(OperationCallback.BLUETOOTH_NO_PERMISSION)
                }
            } else {
                instance().checkPermissions(it, Location) {
                    isSuccess = false
                    callback.onFailure(OperationCallback.BLUETOOTH_NO_LOCATION_PERMISSION)
                }
            }
            if (!instance().isBleEnable(it)) {
                isSuccess = false
                callback.onFailure(115)
            }
            isSuccess
        } ?: false
    }

    /**
     * The single listeners and the lists are all reapplied to each new transmitter model by
     * onTransmitterChangeListener. The setters below also apply them to the current default model
     * right away, if one exists.
     */
    var dataChangeListener: OnDataChangeListener? = null
    var onDataChangeListenerList: MutableList<OnDataChangeListener> = ArrayList()
    var engineeringDataChangeListener: OnDataChangeListener? = null
    var engineeringDataChangeListenerList: MutableList<OnDataChangeListener> = ArrayList()

    fun setOnDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        TransmitterManager.instance().default?.dataChangeListener = onDataChangeListener
        dataChangeListener = onDataChangeListener
    }

    fun removeOnDataChangeListener() {
        TransmitterManager.instance().default?.removeDataChangeListener()
        dataChangeListener = null
    }

    /**
     * The list does not remove duplicates, so adding the same listener twice stores it twice. The
     * remove method below removes only the first matching entry.
     */
    fun addOnDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        TransmitterManager.instance().default?.addDataChangeListener(onDataChangeListener)
        onDataChangeListenerList.add(onDataChangeListener)
    }

    fun removeOnDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        TransmitterManager.instance().default?.removeDataChangeListener(
            onDataChangeListener
        )
        onDataChangeListenerList.remove(onDataChangeListener)
    }

    /**
     * The engineering-data methods mirror the data-change ones: they update the current model if
     * one exists and keep a copy for future models.
     */
    fun setOnEngineeringDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        TransmitterManager.instance().default?.onEngineeringDataChangeListener =
            onDataChangeListener
        engineeringDataChangeListener = onDataChangeListener
    }

    fun removeOnEngineeringDataChangeListener() {
        TransmitterManager.instance().default?.removeOnEngineeringDataChangeListener()
        engineeringDataChangeListener = null
    }

    fun addOnEngineeringDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        TransmitterManager.instance().default?.addOnEngineeringDataChangeListener(
            onDataChangeListener
        )
        engineeringDataChangeListenerList.add(onDataChangeListener)
    }

    fun removeOnEngineeringDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        TransmitterManager.instance().default?.removeOnEngineeringDataChangeListener(
            onDataChangeListener
        )
        engineeringDataChangeListenerList.remove(onDataChangeListener)
    }

    /**
     * Can return null when StatesManager has no current status yet.
     */
    fun getSensorStatus(): SensorStatusEntity? {
        return StatesManager.getCurrentStatus()
    }

    suspend fun getPairInformation(): SensorEntity? {
        return TransmitterManager.instance().queryTransmitter()
    }

    /**
     * StatesManager keeps the function itself, so pass the same function object to
     * removeSensorStatusChangeListener to remove it.
     */
    fun setSensorStatusChangeListener(sensorStatusChangeListener: (SensorStatusEntity) -> Unit) {
        StatesManager.addStateChangeListener(sensorStatusChangeListener)
    }

    fun removeSensorStatusChangeListener(sensorStatusChangeListener: (SensorStatusEntity) -> Unit) {
        StatesManager.removeStateChangeListener(sensorStatusChangeListener)
    }

    /**
     * The environment check comes first; the value is then passed unchanged to CalibrateUtil.
     */
    fun calibrate(bloodSugarValue: Int, callback: OperationCallback) {
        if (!checkEnv(callback)) return
        CalibrateUtil.calibrate(bloodSugarValue, callback)
    }

    /**
     * Adapts a plain OperationCallback. Progress updates are dropped by newSensorCallback.
     */
    fun newSensor(callback: OperationCallback) {
        newSensor(newSensorCallback(callback), false, null)
    }

    fun newSensor(
        callback: NewSensorCallback,
        canInsertCalibration: Boolean = false,
        owner: LifecycleOwner? = null
    ) {
        if (!checkEnv(callback)) return
        ActivateUtil.autoNewSensor(callback, canInsertCalibration, owner)
    }

    /**
     * Returns null, rather than an empty result, when macAddress is null or empty or when no
     * default transmitter is loaded.
     */
    suspend fun getCGMHistoryByTimeRange(macAddress: String? = null, startDate: Date, endDate: Date): Any? {
        macAddress?.let {
            if (!TextUtils.isEmpty(it) && TransmitterManager.instance().default != null) {
                return HistoryDAO.queryHistoryByTimeRange(it, startDate, endDate)
            }
        }
        LogUtil.dAiDEX("getCGMHistoryByTimeRange param not valid")
        return null
    }

    /**
     * Same guard as getCGMHistoryByTimeRange, but it returns an empty list instead of null when
     * the guard fails.
     */
    suspend fun queryEngineeringData(macAddress: String? = null, startTime: Date, endTime: Date): Any? {
        macAddress?.let {
            if (!TextUtils.isEmpty(it) && TransmitterManager.instance().default != null) {
                return HistoryDAO.queryEngineeringData(it, startTime, endTime)
            }
        }
        LogUtil.dAiDEX("null null")
        return emptyList<Any>()
    }

    /**
     * Sorts the caller's list in place by timestamp. Rows run from the midnight before the first
     * reading to the midnight after the last one. For example, a first reading at 08:00 on day one
     * and a last reading at 20:00 on day three give 3 rows. A row is used for each new calendar
     * day seen, in order, so rows are filled only for days that have readings.
     */
    suspend fun getGlucoseTrends(
        dataList: MutableList<CGMHistoryEntity>,
        lowerLimit: Float=3.9f,
        upperLimit: Float=10.0f
        ): GlucoseTrendEntity {
        val glucoseTrendEntity = GlucoseTrendEntity()
        if (dataList.isEmpty()) {
            return glucoseTrendEntity
        }
        if (dataList.size > 1) {
            dataList.sortBy {
                it.timestamp
            }
        }

        val endDate = dataList.last().timestamp?.let { Date(it) }
        val startDate = dataList.first().timestamp?.let { Date(it) }

        if (startDate == null || endDate == null) {
            return glucoseTrendEntity
        }
        // An empty list returned earlier, and a first or last entry with a null timestamp returns
        // an empty entity here.
        val start = startDate.let { it.getStart().timeInMillis }
        val end = endDate.let {
            val calendar = it.getEnd()
            LogUtil.eAiDEX("cgat --> 开始" + startDate.getStart().get(Calendar.DATE))
            calendar.add(Calendar.MILLISECOND, 1)
            val endMillis = calendar.timeInMillis
            LogUtil.eAiDEX("cgat --> 开始" + calendar.get(Calendar.DATE))
            endMillis
        }

        // end is the next midnight after the last day because of the added millisecond, so the
        // division is exact on days without a clock change.
        val days = abs(start - end).div(TimeUtils.oneDayMillis)
        LogUtil.eAiDEX("cgat --> 计算天数" + days)
        val glucoseArray = Array(days.toInt()) { DoubleArray(GLUCOSE_NUM_ONE_DAY) }

        var lastDayStart: Long = 0
        var minuteIndex: Int = 0
        var dayIndex: Int = -1
        var started = 0L
        // size counts every entry in the list, including ones skipped below, and it is what the
        // 7200 threshold for percentiles checks.
        val size = dataList.size
        for (history in dataList) {
            if (history.timestamp == null)
                continue
            val date = Date(history.timestamp!!)
            val startOfDay = date.getStart().time
            if (startOfDay.time == lastDayStart) {
                // Within one day, a reading less than 5 minutes after the stored started time is
                // skipped. Otherwise started moves to this reading.
                if (history.timestamp!! - started < 5 * 60 * 1000) {
                    continue
                } else {
                    started = history.timestamp!!
                }
            } else {
                dayIndex += 1
                lastDayStart = startOfDay.time
                minuteIndex = 0
                LogUtil.eAiDEX("cgat --> 天数index + 1 $dayIndex")
            }
            LogUtil.eAiDEX("cgat --> history.glucose origin:" + history.glucose + "--" + history.status)
            // An entry with no smooth value is skipped after the day bookkeeping, so it can still
            // advance dayIndex or started.
            val smooth = history.smooth ?: continue
            val value = smooth.toFloat()
            LogUtil.eAiDEX("cgat --> history.smooth origin:" + history.smooth)
            // Once a day's row is full, further readings that day are dropped.
            if (minuteIndex >= GLUCOSE_NUM_ONE_DAY) {
                continue
            }

            // The rounded value is used only to choose the band. Within range, the stored number
            // is the unrounded value divided by 18, so 180 becomes 10.0. For example, 450.4 rounds
            // to 450, which is not above 450, so 450.4 / 18 ≈ 25.02 is stored.
            val valueMg = smoothValueToMg(value)

            LogUtil.eAiDEX("cgat --> history.smooth:" + valueMg)

            // Out-of-range readings are pinned to 25.0 above 450 and 2.0 below 36, both in the
            // divided-by-18 units used by the array.
            if (valueMg > GLUCOSE_UP_LIMIT) {
                glucoseArray[dayIndex][minuteIndex++] = 25.0
            } else if (valueMg < GLUCOSE_LOW_LIMIT) {
                glucoseArray[dayIndex][minuteIndex++] = 2.0
            } else {
                glucoseArray[dayIndex][minuteIndex++] = (value / 18.0f).toDouble()
            }
        }

        LogUtil.eAiDEX("cgat --> glucoseArray:" + glucoseArray.contentDeepToString())
        val cga = CGA(glucoseArray, false)
        glucoseTrendEntity.hba1c = cga.getHBA1C()
        val periodMBG = cga.getPeriodMBG()
        glucoseTrendEntity.mbg = periodMBG.last()
        // The limits are divided by 18 so they match the array's units. The bands are 0 to lower,
        // lower to upper, and upper to 30. Index 0 of the last row becomes lpt, index 2 becomes
        // hpt, and mpt is the remainder from 100; for example, lpt 5 and hpt 20 give mpt 75.
        val periodPT = cga.getPeriodPT(doubleArrayOf(0.0, lowerLimit /18.0, upperLimit/18.0, 30.0))
        glucoseTrendEntity.lpt = periodPT[periodPT.size - 1][0]
        glucoseTrendEntity.hpt = periodPT[periodPT.size - 1][2]
        glucoseTrendEntity.mpt = 100 - glucoseTrendEntity.lpt - glucoseTrendEntity.hpt

        glucoseTrendEntity.lbgi = cga.getLBGI()
        // The percentile curves are computed only when the list had at least 7200 entries. Each
        // curve may still be null if getValidArray rejects it.
        if(size>=7200){
            glucoseTrendEntity.dailyPrctile10 = getValidArray(cga.getDailyTrendPrctile(10.0))
            glucoseTrendEntity.dailyPrctile25 = getValidArray(cga.getDailyTrendPrctile(25.0))
            glucoseTrendEntity.dailyPrctile50 = getValidArray(cga.getDailyTrendPrctile(50.0))
            glucoseTrendEntity.dailyPrctile75 = getValidArray(cga.getDailyTrendPrctile(75.0))
            glucoseTrendEntity.dailyPrctile90 = getValidArray(cga.getDailyTrendPrctile(90.0))
        }
        return glucoseTrendEntity
    }

    /**
     * Queries from the start of startDate's day to the start of endDate's day, dropping entries
     * whose eventWarning is -1. The row count is the ceiling of the raw span in days; for example,
     * 00:00 on day one to 12:00 on day three is 2.5 days, which gives 3 rows. The list is not
     * sorted here, so it is used in the order the DAO returns it.
     */
    suspend fun getGlucoseTrends(startDate: Date, endDate: Date, lowerLimit: Float=3.9f,
                                 upperLimit: Float=10.0f): GlucoseTrendEntity {
        val start = startDate.let { it.getStart().time }
        val end = endDate.let { it.getStart().time }
        val cgmDataEntity = HistoryDAO.queryHistoryByTimeRange(null, start, end)
        val days = endDate.time.minus(startDate.time).millisToDays()
        val glucoseArray = Array(days) { DoubleArray(GLUCOSE_NUM_ONE_DAY) }
        val glucoseTrendEntity = GlucoseTrendEntity()
        if (cgmDataEntity.historyList == null) {
            return glucoseTrendEntity
        }
        val dataList = cgmDataEntity.historyList!!.filter {
            it.eventWarning != -1
        }

        if (dataList.isEmpty()) {
            return glucoseTrendEntity
        }

        var lastDayStart: Long = 0
        var minuteIndex: Int = 0
        var dayIndex: Int = -1
        var started = 0L
        val size = dataList.size
        for (history in dataList) {
            if (history.timestamp == null)
                continue
            val date = Date(history.timestamp!!)
            val startOfDay = date.getStart().time
            if (startOfDay.time == lastDayStart) {
                if (history.timestamp!! - started < 5 * 60 * 1000) {
                    continue
                } else {
                    started = history.timestamp!!
                }
            } else {
                dayIndex += 1
                lastDayStart = startOfDay.time
                minuteIndex = 0
            }
            val smooth = history.smooth ?: continue
            val value = smooth.toFloat()
            if (minuteIndex >= GLUCOSE_NUM_ONE_DAY) {
                continue
            }
            val valueMg = smoothValueToMg(value)
            if (valueMg > GLUCOSE_UP_LIMIT) {
                glucoseArray[dayIndex][minuteIndex++] = 25.0
            } else if (valueMg < GLUCOSE_LOW_LIMIT) {
                glucoseArray[dayIndex][minuteIndex++] = 2.0
            } else {
                glucoseArray[dayIndex][minuteIndex++] = (value / 18.0f).toDouble()
            }
        }
        val cga = CGA(glucoseArray, false)
        glucoseTrendEntity.hba1c = cga.getHBA1C()
        val periodMBG = cga.getPeriodMBG()
        glucoseTrendEntity.mbg = periodMBG.last()
        val periodPT = cga.getPeriodPT(doubleArrayOf(0.0, lowerLimit/18.0, upperLimit/18.0, 30.0))
        glucoseTrendEntity.lpt = periodPT[periodPT.size - 1][0]
        glucoseTrendEntity.hpt = periodPT[periodPT.size - 1][2]
        glucoseTrendEntity.mpt = 100 - glucoseTrendEntity.lpt - glucoseTrendEntity.hpt

        glucoseTrendEntity.lbgi = cga.getLBGI()
        if(size>=7200){
            glucoseTrendEntity.dailyPrctile10 = getValidArray(cga.getDailyTrendPrctile(10.0))
            glucoseTrendEntity.dailyPrctile25 = getValidArray(cga.getDailyTrendPrctile(25.0))
            glucoseTrendEntity.dailyPrctile50 = getValidArray(cga.getDailyTrendPrctile(50.0))
            glucoseTrendEntity.dailyPrctile75 = getValidArray(cga.getDailyTrendPrctile(75.0))
            glucoseTrendEntity.dailyPrctile90 = getValidArray(cga.getDailyTrendPrctile(90.0))
        }
        return glucoseTrendEntity
    }
    /**
     * Rounds twice with HALF_UP, first to one decimal and then to a whole number. 123.45 becomes
     * 123.5 and then 124, whereas a single rounding would give 123.
     */
    fun smoothValueToMg(value: Float): Float{
        return value.roundOffDecimalHalfUp(1).roundOffDecimalHalfUp(0)
    }

    fun Float.roundOffDecimalHalfUp( scale: Int = 0): Float {
        return this.toBigDecimal().setScale(scale, RoundingMode.HALF_UP).toFloat()
    }

    /**
     * Returns null when more than (1 − validRatio) of the entries are NaN. With the default 0.75
     * and 100 entries, 26 NaNs gives null and 25 keeps the array.
     */
    private fun getValidArray(array: DoubleArray, validRatio: Float? = 0.75f): DoubleArray? {
        val count = array.count { it.isNaN() }.toFloat()
        return if (count > array.size.toFloat() * (1 - validRatio!!))
            null
        else array
    }

    /**
     * Unlike the other history queries, this one passes macAddress to the DAO as is, even when it
     * is null, with no transmitter check.
     */
    suspend fun getCalHistoryByTimeRange(macAddress: String? = null, startDate: Date, endDate: Date): Any? {
        return HistoryDAO.queryCalHistoryByTimeRange(macAddress, startDate, endDate)
    }

    fun getHistoryTimeRange(sn: String): Pair<Date?, Date?> {
        return HistoryDAO.queryGlucoseDateRange(sn)
    }

    /**
     * onDenied is called at most once, however many of the permissions are missing.
     */
    private fun checkPermissions(context: Context, permissions: Array<String>, onDenied: (() -> Unit)? = null) {
        val deniedList = ArrayList<String>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission)
            }
        }
        if (deniedList.size > 0) {
            onDenied?.invoke()
        }
    }

    /**
     * Returns false when the device has no BLE feature or no Bluetooth adapter, before isEnabled
     * is read.
     */
    private fun isBleEnable(context: Context): Boolean {
        if (!isSupportBle(context)) {
            return false
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return manager.adapter.isEnabled
    }

    private fun isSupportBle(context: Context?): Boolean {
        if (context != null && context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            return manager.adapter != null
        }
        return false
    }

    /**
     * Only devices that pass discoverFilter reach the listener. When the owner is destroyed, the
     * discover callback is cleared and stopBtScan(false) is called, so the listener does not
     * outlive the owner.
     */
    fun setOnDeviceDiscoverListener(lifecycleOwner: LifecycleOwner, listener: OnDeviceDiscoverListener) {
        context?.let {
            AidexBleAdapter.init(it)
            BleController.setBleAdapter(AidexBleAdapter.instance)
            AidexBleAdapter.instance?.setDiscoverCallback()
        }
        AidexBleAdapter.instance?.setOnDeviceDiscover(discoverFilter(listener))
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                AidexBleAdapter.instance?.setOnDeviceDiscover(null)
                AidexBleAdapter.instance?.stopBtScan(false)
            }
        })
    }

    /**
     * If a paired default model is connected, the default model is disconnected and the method
     * returns. Otherwise it makes the same stopBtScan(true) call used when a paired model appears.
     */
    fun startDeviceScan() {
        context?.let {
            AidexBleAdapter.init(it)
            BleController.setBleAdapter(AidexBleAdapter.instance)
            AidexBleAdapter.instance?.setDiscoverCallback()
        }
        val deviceModel = TransmitterManager.instance().default
        if (deviceModel != null && deviceModel.isPaired && instance().isOnConnectStates()) {
            TransmitterManager.instance().default?.disconnect()
            return
        }
        AidexBleAdapter.instance?.stopBtScan(true)
    }

    /**
     * Calls stopBtScan(false) only when there is no paired default model. With a paired model it
     * does nothing.
     */
    fun stopDeviceScan() {
        val deviceModel = TransmitterManager.instance().default
        if (deviceModel == null || !deviceModel.isPaired) {
            AidexBleAdapter.instance?.stopBtScan(false)
        }
    }

    /**
     * Returns at once; the disconnect and clear run later on mainScope.
     */
    fun stopAndClear() {
        mainScope.launch {
            stopAndClearTask()
        }
    }

    /**
     * realInit runs only after account auth succeeds, and auth failure codes pass through
     * unchanged.
     */
    private suspend fun initTask(manager: CGMManager, secretForCheck: String, context: Context, callback: OperationCallback?) {
        manager.accountAuth(
            secretForCheck,
            object : OperationCallback {
                override fun onSuccess() {
                    manager.realInit(context, callback)
                }

                override fun onFailure(errorCode: Int) {
                    callback?.onFailure(errorCode)
                }
            }
        )
    }

    /**
     * Success needs an outer "code" of 1 and an inner "code" of 200; the inner "data" string is
     * then stored as the token. An inner code other than 200 gives 4, a missing "data" object or
     * an outer code other than 1 gives 3, and a failed request gives 1. A null body calls neither
     * callback method.
     */
    private fun accountAuthCallback(callback: OperationCallback?) = object : RequestCallback {
        override fun onSuccess(result: String?) {
            if (result != null) {
                LogUtil.eAiDEX(result)
                val json = JSONObject(result)
                if (json.optInt("code") == 1) {
                    val dataJson: JSONObject? = json.optJSONObject("data")
                    if (dataJson != null) {
                        if (dataJson.optInt("code") == 200) {
                            val token: String = dataJson.optString("data")
                            //update token when get 200
                            SharedPreferencesUtils.instance()
                                .putStringParam("author.token", token)
                            callback?.onSuccess()
                        } else {
                            callback?.onFailure(4)
                        }
                    } else {
                        callback?.onFailure(3)
                    }
                } else {
                    callback?.onFailure(3)
                }
            }
        }

        override fun onFailure(code: Int, msg: String?) {
            callback?.onFailure(1)
            LogUtil.dAiDEX("CGM_LOG --> init fail, network unavailable")
        }
    }

    /**
     * Any reply that is not outer code 1 with inner code 200 gives 117, and a failed request gives
     * 118. A null body calls neither callback method.
     */
    private fun deviceAuthCallback(callback: OperationCallback) = object : RequestCallback {
        override fun onSuccess(result: String?) {
            if (result != null) {
                val json = JSONObject(result)
                if (json.optInt("code") == 1) {
                    val dataJson: JSONObject? = json.optJSONObject("data")
                    if (dataJson != null) {
                        if (dataJson.optInt("code") == 200) {
                            callback.onSuccess()
                        } else {
                            callback.onFailure(117)
                        }
                    } else {
                        callback.onFailure(117)
                    }
                } else {
                    callback.onFailure(117)
                }
            }
        }

        override fun onFailure(code: Int, msg: String?) {
            callback.onFailure(118)
        }
    }

    /**
     * Runs on mainScope when called from pair(proxy), so the checkEnv failures arrive after pair
     * has returned.
     */
    private suspend fun pairTask(manager: CGMManager, callback: OperationCallback, proxy: BleControllerProxy) {
        if (!manager.checkEnv(callback)) return
        PairUtil.pair(proxy, pairCallback(callback))
    }

    /**
     * The observer is removed and the bond-state receiver unregistered on both success and
     * failure, before the caller is told the result. On success, the status is set to normal after
     * onSuccess returns.
     */
    private fun pairCallback(callback: OperationCallback): (Boolean, Int) -> Unit = { result, errorType ->
        MessageDistributor.instance().removeObserver()
        context?.let {
            PairUtil.unregisterBondStateChangeReceiver(it)
        }

        if (result) {
            callback.onSuccess()

            val statesModel =
                SensorStatusEntity(SensorStatus.SENSOR_STATUS_NORMAL, null, null, null, null, null)
            StatesManager.setState(statesModel)
        } else {
            callback.onFailure(errorType)
        }
    }

    /**
     * On success the stored transmitter is reloaded through realInitTask, so the model from
     * TransmitterManager reflects the unpair.
     */
    private fun unpairCallback(callback: OperationCallback): (Boolean, Int) -> Unit = { status, error ->
        MessageDistributor.instance().removeObserver()
        if (status) {
            callback.onSuccess()
            mainScope.launch {
                realInitTask()
            }
        } else {
            callback.onFailure(error)
        }
    }

    /**
     * Same as unpairCallback: the reload runs only on success and is launched on mainScope, so
     * the caller's onSuccess comes first.
     */
    private fun deleteCallback(callback: OperationCallback) = unpairCallback(callback)

    /**
     * Loads the stored transmitter. Through onTransmitterChangeListener this reapplies listeners
     * and, when the model is paired, registers the receivers.
     */
    private suspend fun realInitTask() {
        TransmitterManager.instance().loadTransmitter()
    }

    /**
     * Uploads run in sequence: CGM history, then calibration history, then sensor info. Sensor
     * info is sent only for a transmitter that has a sensorId.
     */
    private suspend fun syncTask() {
        DataUploadUtil.uploadCgmHistory()
        DataUploadUtil.uploadCalHistory()
        val transmitterPo = TransmitterDAO.queryNeedUpload()
        if (transmitterPo != null && transmitterPo.sensorId != null) {
            // upload state 2 means the sensor info is already uploaded
            if (transmitterPo.uploadState != 2) {
                DataUploadUtil.uploadSensorInfo(transmitterPo)
            }
        }
    }

    /**
     * Only onSuccess and onFailure are forwarded; onProgress is left empty, so progress is not
     * reported to the plain callback.
     */
    private fun newSensorCallback(callback: OperationCallback) = object : NewSensorCallback {
        override fun onSuccess() {
            callback.onSuccess()
        }

        override fun onFailure(errorCode: Int) {
            callback.onFailure(errorCode)
        }

        override fun onProgress(num: Int) {

        }
    }

    /**
     * Does nothing when no default transmitter exists. Otherwise, a connected controller is
     * disconnected, or else the scan is stopped, and in both cases TransmitterManager is cleared
     * afterwards.
     */
    private suspend fun stopAndClearTask() {
        val transmitterModel = TransmitterManager.instance().default
        if (transmitterModel != null) {
            if (AidexBleAdapter.instance?.isConnectState == true) {
                transmitterModel.controller?.disconnect()
            } else {
                AidexBleAdapter.instance?.stopBtScan(false)
            }
            TransmitterManager.instance().clear()
        }
    }

    private fun discoverFilter(listener: OnDeviceDiscoverListener): (BleControllerInfo) -> Unit = { controllerInfo ->
        // type 4: AidexX transmitter, reported with a 10-character serial number
        if (controllerInfo.sn.length == 10 && controllerInfo.type == 4) {
            listener.onDeviceDiscover(AidexXController.getInstance(controllerInfo))
        }
    }

    /**
     * Included in the success and failure log lines of realInit.
     */
    val version: String get() = "1.0.1"

    companion object {
        /**
         * The property getter and instance() are synchronized, so concurrent first calls still
         * create only one CGMManager.
         */
        @get: Synchronized
        private var instance: CGMManager? = null

        @Synchronized
        fun instance(): CGMManager = instance ?: CGMManager().also { instance = it }

        /**
         * Set by realInit. Until then, context falls back to findAppContext.
         */
        var applicationContext: Context? = null

        /**
         * MainScope runs its coroutines on the main dispatcher, so all launched work here runs on
         * the main thread unless it switches dispatchers itself.
         */
        var mainScope: CoroutineScope = MainScope()

        /**
         * Looked up on first read once applicationContext is set. A null result is not cached, so
         * later reads try again.
         */
        var externalFilesDir: File? = null
            private set
            get() {
                if (field == null) {
                    field = applicationContext?.getExternalFilesDir(null)
                }
                return field
            }

        /**
         * Gives applicationContext when set, and otherwise the reflection lookup, which may return
         * null.
         */
        val context get() = applicationContext ?: findAppContext()

        /**
         * Used by checkEnv on API 31 and above.
         */
        val Bluetooth = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )

        /**
         * Used by checkEnv below API 31.
         */
        val Location = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        /**
         * Calls ActivityThread.currentApplication through reflection. Any Throwable is printed and
         * leads to a null return.
         */
        fun findAppContext(): Context? {
            var app: Context? = null
            try {
                val activityThread = Class.forName("android.app.ActivityThread")
                val currentApplication = activityThread.getDeclaredMethod("currentApplication")
                currentApplication.isAccessible = true
                app = currentApplication.invoke(null) as Context
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            return app
        }
    }

    /**
     * Both receivers are created by register; a repeated register call replaces them with new
     * ones.
     */
    private var btStateChangeReceiver: BtStateChangeReceiver? = null
    private lateinit var timeChangeReceiver: TimeChangeReceiver
}
