/*
 * Drives CGMManager end to end against a CgmRig, which supplies a local HTTP server and injects
 * made-up transmitter frames; a fresh rig is built before each test and stopped after it. The
 * helpers run in a fixed chain: initSdk authorizes and lets the stored transmitter load,
 * scanAndFind feeds one advertisement to the running scan, and pairTransmitter answers the pair
 * command and waits until the controller registers the MAC. Tests then inject frames and poll with
 * await, because the SDK handles them off the test thread and on the main looper. CGMManager,
 * TransmitterManager, SharedPreferencesUtils and ThresholdManager are singletons shared across
 * steps, so a test restores any global it changes.
 */
package com.talmeria.xlib

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.microtechmd.blecomm.constant.AidexXOperation
import com.microtechmd.blecomm.controller.BleController
import com.microtechmd.blecomm.controller.BleControllerProxy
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
import com.talmeria.xlib.service.TimeChangeReceiver
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.util.SDKScope
import com.talmeria.xlib.util.manager.ThresholdManager
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The CGM SDK's jobs through CGMManager, with a made-up transmitter (its advertisement and frames
 * in the blecomm stand-in's byte layout) and the SDK's server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class CGMManagerTest {
    /**
     * Replaced in setUp for every test; the getters below read through it, so they always reach
     * the current rig and its server.
     */
    private lateinit var rig: CgmRig
    private val app get() = rig.app
    private val manager get() = CGMManager.instance()
    private val requests get() = rig.requests
    private val startSeconds get() = rig.startSeconds

    /**
     * Holds the outcome of one SDK callback: code stays null until the SDK answers, then is 0 on
     * success or the error code. It is volatile because the answer can arrive on another thread
     * while the test thread polls it.
     */
    class Result : NewSensorCallback {
        @Volatile var code: Int? = null
        override fun onSuccess() { code = 0 }
        override fun onFailure(errorCode: Int) { code = errorCode }
        override fun onProgress(num: Int) {}
    }

    @Before
    fun setUp() {
        rig = CgmRig()
    }

    @After
    fun tearDown() {
        rig.stop()
    }

    private fun await(what: String, condition: () -> Boolean) = rig.await(what, condition)

    private fun transmitter(operation: Int, payload: ByteArray = byteArrayOf()) = rig.transmitter(operation, payload)

    private fun u16(vararg values: Int) = rig.u16(*values)

    private fun streamReadings(model: TransmitterModel) = rig.streamReadings(model)

    /**
     * Passes the secret with its encrypted config suffix, then waits for either callback. settle
     * lets the background load of the stored transmitter finish so later steps don't race it. The
     * result is returned unchecked so tests can assert failure codes.
     */
    private fun initSdk(): Result {
        val result = Result()
        manager.init(app, CgmRig.secretWithConfig(), result)
        await("init") { result.code != null }
        rig.settle()
        return result
    }

    /**
     * The owner's lifecycle is never moved past its initial state. single() requires that exactly
     * one proxy has reached the listener by the time advertise returns; zero or two discoveries
     * fail the test.
     */
    private fun scanAndFind(): BleControllerProxy {
        val found = CopyOnWriteArrayList<BleControllerProxy>()
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle() = registry
        }
        manager.setOnDeviceDiscoverListener(owner) { found += it }
        manager.startDeviceScan()
        rig.advertise()
        return found.single()
    }

    /**
     * The PAIR reply frame is injected only after the controller reports this proxy as connected,
     * because that frame answers the pair command. The reply carries 16 bytes 0..15. The last wait
     * ensures the proxy is registered under MAC before the default transmitter is returned.
     */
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

    @Test
    fun initAuthorizesWithTheSecretAndStoresTheToken() {
        assertEquals(0, initSdk().code)
        // Init makes exactly one request, carrying the secret without its config suffix.
        assertEquals("/platform/sdk-client/authorization?secret=$SECRET", requests.single().first)
        assertEquals("token-1", SharedPreferencesUtils.instance().getStringParam("author.token"))

        // Clearing the stored token forces the second init to authorize again, and the 401 in the
        // server's reply makes that init fail with code 4.
        SharedPreferencesUtils.instance().putStringParam("author.token", "")
        rig.authCode = 401
        assertEquals(4, initSdk().code)
    }

    @Test
    fun workLaunchedOnTheSdkScopeBelongsToItsJob() {
        // The 60-second delay keeps the coroutine alive while the test checks that it is a child
        // of SDKScope's job; it is cancelled afterwards.
        val work = SDKScope.instance().launch { delay(60_000) }
        assertTrue(work in SDKScope.instance().coroutineContext.job.children)
        work.cancel()
    }

    @Test
    fun pairingNeedsAToken() {
        // Only preferences are set up and init never runs, so no token is stored and pairing by
        // serial fails with 116.
        SharedPreferencesUtils.init(app)
        val result = Result()
        manager.pair(SN, result)
        assertEquals(116, result.code)
    }

    @Test
    fun scanPairReadPairInformationAndUnpair() {
        val model = pairTransmitter()
        // The verification request carries the Bluetooth name "AiDEX X-" plus the serial, with the
        // space URL-encoded as +.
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
        // Lowering hyper to 110 makes readings of 120 count as HIGH. The finally block puts back
        // 180 even if the wait times out.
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
        // Rows are split between historyList and bufferList. Offsets 1..400 give 400 rows, so the
        // pushed reading at offset 400 does not add a second row.
        val rows = data.historyList!! + data.bufferList!!
        assertEquals(400, rows.size)
        // Offset 200 was sent with status 1, so it has no smoothed value, while offset 300 keeps
        // 120.
        assertNull(rows.single { it.timeOffset == 200 }.smooth)
        assertEquals(120f, rows.single { it.timeOffset == 300 }.smooth!!, 0.01f)

        val range = manager.getHistoryTimeRange(SN)
        // Offsets count minutes from the start time: offset 1 is start + 60 000 ms, and offset 400
        // is start + 24 000 000 ms.
        assertEquals(start.time + 60_000, range.first!!.time)
        assertEquals(start.time + 400 * 60_000, range.second!!.time)

        // The range runs from one day before start to two days after, so every reading falls
        // inside it. With each valid reading at 120, hba1c is expected as (120 + 46.7) / 28.7 ≈
        // 5.81, and mpt as 100.
        val trends = runBlocking { manager.getGlucoseTrends(Date(start.time - 86_400_000), Date(start.time + 2 * 86_400_000), 70.2f, 180f) }
        assertEquals((120 + 46.7) / 28.7, trends.hba1c, 0.01)
        assertEquals(100.0, trends.mpt, 0.01)
    }

    @Test
    fun calibrationNewSensorAndForcedDelete() {
        val model = pairTransmitter()
        val refused = Result()
        // With no readings received yet, calibration is refused at once and needs no transmitter
        // reply.
        manager.calibrate(120, refused)
        assertEquals(OperationCallback.CALIBRATION_NOT_ALLOWED, refused.code)

        streamReadings(model)
        val calibrated = Result()
        manager.calibrate(120, calibrated)
        transmitter(AidexXOperation.SET_CALIBRATION)
        await("calibrated") { calibrated.code != null }
        assertEquals(0, calibrated.code)
        // The pushed calibration frame holds five 16-bit values and a trailing 1. Saving it
        // advances nextCalIndex to 2, and the stored record's referenceGlucose is 120.
        transmitter(AidexXOperation.AUTO_UPDATE_CALIBRATION, u16(1, 401, 120, 105, 10) + byteArrayOf(1))
        await("calibration saved") { model.nextCalIndex == 2 }
        val records = runBlocking { manager.getCalHistoryByTimeRange(SN, Date(startSeconds * 1000), Date()) } as List<*>
        assertEquals(120, (records.single() as CalibrateEntity).referenceGlucose)

        val activated = Result()
        manager.newSensor(activated)
        transmitter(AidexXOperation.SET_NEW_SENSOR)
        await("new sensor") { activated.code != null }
        assertEquals(0, activated.code)
        // Activating a new sensor clears the start time and resets the event index to 1.
        assertNull(model.entity.sensorStartTime)
        assertEquals(1, model.nextEventIndex)

        val deleted = Result()
        // No transmitter reply is injected; delete completes on its own and removes the default
        // transmitter.
        manager.delete(deleted)
        await("deleted") { deleted.code != null }
        assertEquals(0, deleted.code)
        assertNull(TransmitterManager.instance().default)
    }

    @Test
    fun uploadSendsPendingReadingsAndMarksThem() {
        streamReadings(pairTransmitter())
        // The server answers with each frontRecordId paired with a cgmRecordId, which lets the SDK
        // mark the rows as uploaded; the wait ends when none remain pending.
        runBlocking { DataUploadUtil.uploadCgmHistory() }
        await("marked") { runBlocking { HistoryDAO.queryNeedUploadCgmHistory() }.isEmpty() }
        val list = JSONObject(requests.single { it.first.endsWith("/saveCgmRecordData") }.second).getJSONArray("list")
        assertEquals(400, list.length())
        assertEquals(SN, list.getJSONObject(0).getString("deviceSn"))
        // Each entry's data field is AES-encrypted JSON whose glucose is a string.
        assertEquals(120, JSONObject(AesUtil.decrypt(list.getJSONObject(0).getString("data"))).getString("glucose").toInt())
    }

    @Test
    fun timeChangeAndBluetoothOnRestartTheScan() {
        pairTransmitter()
        val scanner = shadowOf(rig.bluetooth.bluetoothLeScanner)
        // Waits for the receiver to be registered, because a broadcast sent earlier would not
        // reach it.
        await("receivers registered") { shadowOf(app).registeredReceivers.any { it.broadcastReceiver is TimeChangeReceiver } }
        await("scanning for the paired transmitter") { scanner.activeScans.size == 1 }
        val before = scanner.activeScans.single()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // A restart is recognised by identity: exactly one scan is running, and it is a different
        // object from the one before.
        await("scan restarted") { scanner.activeScans.singleOrNull().let { it != null && it !== before } }

        // The scan is stopped directly, so only the STATE_ON broadcast can start it again.
        AidexBleAdapter.instance!!.stopBtScan(false)
        assertTrue(scanner.activeScans.isEmpty())
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        await("scan after Bluetooth on") { scanner.activeScans.size == 1 }
    }

    companion object {
        const val SECRET = CgmRig.SECRET
        const val SN = CgmRig.SN
        const val MAC = CgmRig.MAC
    }
}
