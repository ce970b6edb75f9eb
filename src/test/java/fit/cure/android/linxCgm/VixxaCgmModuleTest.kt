/*
 * Drives the CGM React module end to end as JavaScript would: initialise the SDK, scan, pair over
 * a simulated GATT connection, then read status, history and trends, calibrate, activate, unpair
 * and delete. Each test builds a fresh CgmRig, a host with the package registered and a resumed
 * MainActivity, and stops the rig afterwards. Promises settle asynchronously, so each call waits
 * through rig.await until its JsPromise settles, and initAndPair returns the paired
 * TransmitterModel that later steps stream readings for.
 */
package fit.cure.android.linxCgm

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.facebook.react.bridge.ReadableMap
import com.microtechmd.blecomm.constant.AidexXOperation
import com.microtechmd.blecomm.controller.BleController
import com.talmeria.xlib.CgmRig
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.device.TransmitterModel
import fit.cure.android.MainActivity
import fit.cure.android.host.ReactHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * VixxaCgmModule as the app registers it, called as JavaScript would, over the CGM SDK with a
 * made-up transmitter and the SDK's server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class VixxaCgmModuleTest {
    private lateinit var rig: CgmRig
    private lateinit var host: ReactHost
    private lateinit var module: VixxaCgmModule

    @Before
    fun setUp() {
        rig = CgmRig()
        host = ReactHost(rig.app).add(VixxaCgmPackage())
        module = host.module("VixxaCgmModule")
        host.context.onHostResume(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    @After
    fun tearDown() = rig.stop()

    /**
     * Starts a module call with a fresh JsPromise and waits, under the label what, until that
     * promise settles; the caller then asserts on its value or error code.
     */
    private fun call(what: String, method: (com.facebook.react.bridge.Promise) -> Unit): ReactHost.JsPromise {
        val promise = ReactHost.JsPromise()
        method(promise.promise)
        rig.await(what) { promise.settled }
        return promise
    }

    /**
     * Expands a 16-bit id into the full UUID form, so 0x2902 becomes
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(short: Int) = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short))

    private fun initAndPair(): TransmitterModel {
        // Each step depends on the one before: init must resolve true before scanning, and exactly
        // one discovery event must carry the serial that pairDevice then receives.
        assertEquals(true, call("init") { module.initializeSDK(CgmRig.secretWithConfig(), it) }.value)
        rig.settle()
        module.startScan()
        rig.advertise()
        assertEquals(CgmRig.SN, (host.events("onDeviceDiscovered").single() as ReadableMap).getString("serial"))
        module.stopScan()
        val pairing = ReactHost.JsPromise()
        module.pairDevice(CgmRig.SN, pairing.promise)
        // The transmitter over GATT: its service is found once connected, then notifications are enabled.
        val device = shadowOf(rig.bluetooth.getRemoteDevice(CgmRig.MAC))
        rig.await("connect") { device.bluetoothGatts.isNotEmpty() }
        val gatt = device.bluetoothGatts.last()
        val characteristic = BluetoothGattCharacteristic(uuid(0x2aa7), BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        val config = BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE)
        characteristic.addDescriptor(config)
        // The service and its characteristic are registered before the connected state is
        // simulated, so the discovery that follows connection finds them.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid(0x181f), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(characteristic) })
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Waits until the last bytes the SDK wrote are exactly what rig.u16 builds for the PAIR
        // operation.
        rig.await("pair command") { shadowOf(gatt).latestWrittenBytes?.contentEquals(rig.u16(AidexXOperation.PAIR)) == true }
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.value)
        // Answers as the transmitter through a notification: the PAIR operation bytes, then the
        // bytes 1 and 0, then sixteen bytes counting 0 to 15.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, rig.u16(AidexXOperation.PAIR) + byteArrayOf(1, 0) + ByteArray(16) { it.toByte() })
        rig.await("paired") { pairing.settled }
        assertEquals(true, pairing.value)
        // A resolved pairing is not taken as enough: the test also waits until the controller
        // registered for the MAC is the same object, by reference, as the connected one, before
        // returning the default transmitter.
        rig.await("listening") { BleController.registered(CgmRig.MAC) === BleController.connected() }
        return TransmitterManager.instance().default as TransmitterModel
    }

    @Test
    fun pairedTransmitterReadingsReachTheApp() {
        val model = initAndPair()
        // Settles every time, whether or not the SDK's call suspends.
        repeat(50) {
            // Each of the fifty calls must settle on its own; a call that left its promise pending
            // would stall rig.await.
            val info = call("pair information") { module.getPairInformation(it) }.value as ReadableMap
            assertEquals(CgmRig.SN, info.getString("sn"))
        }

        rig.streamReadings(model)
        rig.await("events") { host.events("onCgmDataUpdated").isNotEmpty() && host.events("onSensorStatusChange").isNotEmpty() }
        val status = call("status") { module.getSensorStatus(it) }.value as ReadableMap
        assertEquals("SENSOR_STATUS_NORMAL", status.getString("state"))
        assertEquals(120.0, status.getDouble("glucose"), 0.0)

        // startSeconds is in seconds while the module speaks milliseconds; the earliest history
        // point is one minute after start, so with startSeconds 1000 the range would begin at
        // 1,060,000.
        val start = rig.startSeconds * 1000
        val range = call("range") { module.getHistoryRange(CgmRig.SN, it) }.value as ReadableMap
        assertEquals((start + 60_000).toDouble(), range.getDouble("start"), 0.0)
        val data = call("history") { module.getHistoryData(CgmRig.SN, start.toDouble(), System.currentTimeMillis().toDouble(), it) }.value as ReadableMap
        // Only the total is fixed: the 400 readings may be split between the history and buffer
        // arrays in any proportion.
        assertEquals(400, data.getArray("history")!!.size() + data.getArray("buffer")!!.size())
        // The window runs from one day before start to two days after it; with bounds 70 and 180
        // every reading in it must count as in range for the 100 percent figure.
        val trends = call("trends") { module.getTrendMetrics(start - 86_400_000.0, start + 2 * 86_400_000.0, 70.0, 180.0, it) }.value as ReadableMap
        assertEquals(100.0, trends.getDouble("timeInRange%"), 0.01)
        assertEquals(0.0, trends.getDouble("timeAboveRange%"), 0.01)

        assertEquals(true, call("delete") { module.forceDeleteSensor(it) }.value)
        assertEquals(null, TransmitterManager.instance().default)
    }

    @Test
    fun sensorOperationsAndRepeatedInit() {
        val model = initAndPair()
        rig.streamReadings(model)
        val calibration = ReactHost.JsPromise()
        module.calibrateSensor(120.0, calibration.promise)
        // The module call comes first, so its promise is already pending when the rig plays the
        // transmitter's side of the operation.
        rig.transmitter(AidexXOperation.SET_CALIBRATION)
        rig.await("calibrated") { calibration.settled }
        assertEquals(true, calibration.value)

        val activation = ReactHost.JsPromise()
        module.activateSensor(activation.promise)
        rig.transmitter(AidexXOperation.SET_NEW_SENSOR)
        rig.await("activated") { activation.settled }
        assertEquals(true, activation.value)

        // A second init keeps one status listener: one event per status change.
        call("init again") { module.initializeSDK(CgmRig.secretWithConfig(), it) }
        val before = host.events("onSensorStatusChange").size
        rig.transmitter(AidexXOperation.AUTO_UPDATE_SENSOR_EXPIRED)
        rig.await("expired") { host.events("onSensorStatusChange").size > before }
        // Letting pending work run before counting means a second, duplicate listener would show
        // as two new events, not one.
        rig.settle()
        assertEquals(before + 1, host.events("onSensorStatusChange").size)

        val unpairing = ReactHost.JsPromise()
        module.unpairDevice(unpairing.promise)
        rig.transmitter(AidexXOperation.UNPAIR)
        rig.await("unpaired") { unpairing.settled }
        assertEquals(true, unpairing.value)
    }

    @Test
    fun refusedOperationsRejectWithTheModulesCodes() {
        initAndPair()
        val unknown = call("pair unknown") { module.pairDevice("UNKNOWN-SN", it) }
        assertEquals("PAIR_ERR", unknown.errorCode)
        // A new sensor cannot be calibrated yet.
        val calibration = call("calibrate too early") { module.calibrateSensor(120.0, it) }
        assertEquals("CALIBRATE_FAILED", calibration.errorCode)
    }
}
