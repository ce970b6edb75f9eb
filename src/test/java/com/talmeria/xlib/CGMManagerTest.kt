package com.talmeria.xlib

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.microtechmd.blecomm.constant.AidexXOperation
import com.microtechmd.blecomm.controller.BleController
import com.microtechmd.blecomm.controller.BleControllerProxy
import com.sun.net.httpserver.HttpServer
import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.device.DeviceModel
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.device.TransmitterModel
import com.talmeria.xlib.ble.operation.NewSensorCallback
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.entity.CGMDataEntity
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.service.DataUploadUtil
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.util.manager.ThresholdManager
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The CGM SDK's jobs through CGMManager, with a made-up transmitter (its advertisement and frames
 * in the blecomm stand-in's byte layout) and the SDK's server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class CGMManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager get() = CGMManager.instance()
    private val requests = CopyOnWriteArrayList<Pair<String, String>>()
    private var authCode = 200
    private lateinit var server: HttpServer
    private val startSeconds = System.currentTimeMillis() / 1000 - 7 * 3600

    class Result : NewSensorCallback {
        @Volatile var code: Int? = null
        override fun onSuccess() { code = 0 }
        override fun onFailure(errorCode: Int) { code = errorCode }
        override fun onProgress(num: Int) {}
    }

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.toString()
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += path to body
            val data: Any = when {
                path.contains("/authorization") -> JSONObject().put("code", authCode).put("data", "token-1")
                path.contains("/saveCgmRecordData") -> JSONObject().put("code", 200).put("data", JSONArray(
                    (0 until JSONObject(body).getJSONArray("list").length()).map { i ->
                        val record = JSONObject(AesUtil.decrypt(JSONObject(body).getJSONArray("list").getJSONObject(i).getString("data")))
                        JSONObject().put("frontRecordId", record.getString("frontRecordId")).put("cgmRecordId", "c$i")
                    }))
                else -> JSONObject().put("code", 200)
            }
            val reply = JSONObject().put("code", 1).put("data", data).toString().toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        System.setProperty("xlib.server", "http://127.0.0.1:${server.address.port}/")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(bluetooth).setEnabled(true)
        CGMManager.applicationContext = null
        TransmitterManager.instance().clear()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private val bluetooth: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    private fun u16(vararg values: Int) = values.flatMap { listOf(it.toByte(), (it shr 8).toByte()) }.toByteArray()

    private fun history(offset: Int, glucose: Int, status: Int = 0) = u16(offset, glucose) + byteArrayOf(status.toByte(), 1)

    private fun state(timeOffset: Int) = u16(timeOffset) + byteArrayOf(0, 0, 0) + u16(0)

    /** A frame the transmitter notifies: operation, success, message state 0, payload. */
    private fun transmitter(operation: Int, payload: ByteArray = byteArrayOf(), success: Boolean = true) =
        AidexBleAdapter.instance!!.onReceiveData(u16(operation) + byteArrayOf(if (success) 1 else 0, 0) + payload)

    private fun initSdk(): Result {
        val result = Result()
        manager.init(app, SECRET + AesUtil.encrypt("""{"network":1}""".toByteArray()), result)
        await("init") { result.code != null }
        // init goes on loading the stored transmitter in the background.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
        return result
    }

    private fun scanAndFind(): BleControllerProxy {
        val found = CopyOnWriteArrayList<BleControllerProxy>()
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle() = registry
        }
        manager.setOnDeviceDiscoverListener(owner) { found += it }
        manager.startDeviceScan()
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, byteArrayOf(4, 0) + SN.toByteArray() + state(0) + byteArrayOf(0)) as ScanRecord
        val scanner = shadowOf(bluetooth.bluetoothLeScanner)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettingsAll, ScanResult(bluetooth.getRemoteDevice(MAC), record, -60, 0)) }
        return found.single()
    }

    private fun pairTransmitter(): TransmitterModel {
        assertEquals(0, initSdk().code)
        val proxy = scanAndFind()
        val result = Result()
        manager.pair(proxy, result)
        await("pair command") { BleController.connected() === proxy }
        transmitter(AidexXOperation.PAIR, ByteArray(16) { it.toByte() })
        await("paired") { result.code != null }
        assertEquals(0, result.code)
        await("listening") { BleController.registered(MAC) === proxy }
        return TransmitterManager.instance().default as TransmitterModel
    }

    /** Start time, a pushed reading at offset 400, then readings 1..400 and their raw records. */
    private fun streamReadings(model: TransmitterModel) {
        transmitter(AidexXOperation.GET_START_TIME, byteArrayOf(startSeconds.toByte(), (startSeconds shr 8).toByte(), (startSeconds shr 16).toByte(), (startSeconds shr 24).toByte()))
        await("start time") { model.entity.sensorStartTime != null }
        transmitter(AidexXOperation.AUTO_UPDATE_FULL_HISTORY, state(400) + history(400, 120))
        await("range request") { model.dataTypeNeedSync == 1 }
        transmitter(AidexXOperation.GET_HISTORY_RANGE, u16(1, 1, 400))
        transmitter(AidexXOperation.GET_HISTORIES, (1..400).fold(byteArrayOf()) { a, i -> a + history(i, 120, if (i == 200) 1 else 0) })
        await("brief saved") { model.nextEventIndex == 401 }
        transmitter(AidexXOperation.GET_HISTORIES_RAW, (1..400).fold(byteArrayOf()) { a, i -> a + u16(i, 150, 250, 100) + byteArrayOf(1) })
        await("raw saved") { model.nextFullEventIndex == 401 }
    }

    @Test
    fun initAuthorizesWithTheSecretAndStoresTheToken() {
        assertEquals(0, initSdk().code)
        assertEquals("/platform/sdk-client/authorization?secret=$SECRET", requests.single().first)
        assertEquals("token-1", SharedPreferencesUtils.instance().getStringParam("author.token"))

        SharedPreferencesUtils.instance().putStringParam("author.token", "")
        authCode = 401
        assertEquals(4, initSdk().code)
    }

    @Test
    fun pairingNeedsAToken() {
        SharedPreferencesUtils.init(app)
        val result = Result()
        manager.pair(SN, result)
        assertEquals(116, result.code)
    }

    @Test
    fun scanPairReadPairInformationAndUnpair() {
        val model = pairTransmitter()
        assertTrue(requests.any { it.first.endsWith("/verificationAuthority?deviceSn=$SN&bluetoothName=AiDEX+X-$SN") })
        assertTrue(model.isPaired)
        val info = runBlocking { manager.getPairInformation() } as SensorEntity
        assertEquals(SN, info.deviceSn)
        assertEquals(MAC, info.deviceMac)

        val result = Result()
        manager.unpair(result)
        transmitter(AidexXOperation.UNPAIR)
        await("unpaired") { result.code != null }
        assertEquals(0, result.code)
        assertNull(runBlocking { manager.getPairInformation() })
    }

    @Test
    fun transmitterReadingsReachDatabaseListenersAndTrends() {
        val model = pairTransmitter()
        val statuses = CopyOnWriteArrayList<SensorStatusEntity>()
        val listener: (SensorStatusEntity) -> Unit = { statuses += it }
        manager.setSensorStatusChangeListener(listener)
        var changes = 0
        manager.setOnDataChangeListener { changes++ }
        ThresholdManager.hyper = 110f
        try {
            streamReadings(model)
            await("listener") { changes > 0 && statuses.any { it.state == SensorStatus.SENSOR_STATUS_NORMAL } }
        } finally {
            manager.removeSensorStatusChangeListener(listener)
            ThresholdManager.hyper = 180f
        }
        assertEquals(120f, statuses.last { it.state == SensorStatus.SENSOR_STATUS_NORMAL }.glucose)
        assertEquals(DeviceModel.GlucoseLevel.HIGH, model.glucoseLevel)

        val start = Date(startSeconds * 1000)
        val data = runBlocking { manager.getCGMHistoryByTimeRange(SN, start, Date()) } as CGMDataEntity
        val rows = data.historyList!! + data.bufferList!!
        assertEquals(400, rows.size)
        assertNull(rows.single { it.timeOffset == 200 }.smooth)
        assertEquals(120f, rows.single { it.timeOffset == 300 }.smooth!!, 0.01f)

        val range = manager.getHistoryTimeRange(SN)
        assertEquals(start.time + 60_000, range.first!!.time)
        assertEquals(start.time + 400 * 60_000, range.second!!.time)

        val trends = runBlocking { manager.getGlucoseTrends(Date(start.time - 86_400_000), Date(start.time + 2 * 86_400_000)) }
        assertEquals((120 + 46.7) / 28.7, trends.hba1c, 0.01)
        assertEquals(100.0, trends.mpt, 0.01)
    }

    @Test
    fun calibrationNewSensorAndForcedDelete() {
        val model = pairTransmitter()
        val refused = Result()
        manager.calibrate(120, refused)
        assertEquals(OperationCallback.CALIBRATION_NOT_ALLOWED, refused.code)

        streamReadings(model)
        val calibrated = Result()
        manager.calibrate(120, calibrated)
        transmitter(AidexXOperation.SET_CALIBRATION)
        await("calibrated") { calibrated.code != null }
        assertEquals(0, calibrated.code)
        transmitter(AidexXOperation.AUTO_UPDATE_CALIBRATION, u16(1, 401, 120, 105, 10) + byteArrayOf(1))
        await("calibration saved") { model.nextCalIndex == 2 }
        val records = runBlocking { manager.getCalHistoryByTimeRange(SN, Date(startSeconds * 1000), Date()) } as List<*>
        assertEquals(120, (records.single() as CalibrateEntity).referenceGlucose)

        val activated = Result()
        manager.newSensor(activated)
        transmitter(AidexXOperation.SET_NEW_SENSOR)
        await("new sensor") { activated.code != null }
        assertEquals(0, activated.code)
        assertNull(model.entity.sensorStartTime)
        assertEquals(1, model.nextEventIndex)

        val deleted = Result()
        manager.delete(deleted)
        await("deleted") { deleted.code != null }
        assertEquals(0, deleted.code)
        assertNull(TransmitterManager.instance().default)
    }

    @Test
    fun uploadSendsPendingReadingsAndMarksThem() {
        streamReadings(pairTransmitter())
        runBlocking { DataUploadUtil.uploadCgmHistory() }
        await("marked") { runBlocking { HistoryDAO.queryNeedUploadCgmHistory() }.isEmpty() }
        val list = JSONObject(requests.single { it.first.endsWith("/saveCgmRecordData") }.second).getJSONArray("list")
        assertEquals(400, list.length())
        assertEquals(SN, list.getJSONObject(0).getString("deviceSn"))
        assertEquals(120, JSONObject(AesUtil.decrypt(list.getJSONObject(0).getString("data"))).getString("glucose").toInt())
    }

    @Test
    fun timeChangeAndBluetoothOnRestartTheScan() {
        pairTransmitter()
        val scanner = shadowOf(bluetooth.bluetoothLeScanner)
        await("scanning for the paired transmitter") { scanner.activeScans.size == 1 }
        val before = scanner.activeScans.single()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        await("scan restarted") { scanner.activeScans.singleOrNull().let { it != null && it !== before } }

        AidexBleAdapter.instance!!.stopBtScan(false)
        assertTrue(scanner.activeScans.isEmpty())
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        await("scan after Bluetooth on") { scanner.activeScans.size == 1 }
    }

    companion object {
        const val SECRET = "0123456789abcdef0123456789abcdef"
        const val SN = "X123456789"
        const val MAC = "00:11:22:33:44:55"
        const val ScanSettingsAll = 1
    }
}
