/*
 * Bridges the transmitter library's BleAdapter to Android Bluetooth. Scan results go to
 * onScanRespond. A connection runs connectGatt, then service discovery, then turns on
 * notifications for one characteristic, and delivers those notifications to onReceiveData. Writes
 * asked for before notifications are on wait in pending and are sent from onDescriptorWrite.
 * Connect, disconnect, write and that flush all hold the adapter's monitor, so gatt, ready and
 * pending change together. One instance lives in the companion, made by init.
 */
package com.talmeria.xlib.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.util.LogUtil
import com.microtechmd.blecomm.BleAdapter
import com.microtechmd.blecomm.controller.AidexXController
import com.microtechmd.blecomm.controller.BleControllerInfo
import java.util.UUID

/**
 * The transmitter library's Bluetooth side on Android: scans for advertisements, keeps one GATT
 * connection and passes what it receives to the library.
 */
@SuppressLint("MissingPermission")
class AidexBleAdapter private constructor(private val context: Context) : BleAdapter() {
    var isConnectState = false
        private set
    var onCommunicationAbnormalityListener: CommunicationAbnormalListener? = null
    private var onDeviceDiscover: ((BleControllerInfo) -> Unit)? = null
    private val discovered = mutableMapOf<String, BleControllerInfo>()
    /**
     * While this is true, every executeStopScan starts the scan again.
     */
    private var scanWanted = false
    private var gatt: BluetoothGatt? = null
    /** The transmitter's characteristic once its notifications are on; until then writes wait in pending. */
    private var ready: BluetoothGattCharacteristic? = null
    private val pending = mutableListOf<ByteArray>()

    /**
     * This is looked up on each use and is null when the device has no Bluetooth, so any call
     * through it then does nothing.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onScanRespond(result.device.address, result.rssi, result.scanRecord?.bytes)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any state other than connected counts as disconnected; the abnormality listener
            // hears only about drops that come with a non-success status.
            isConnectState = newState == BluetoothProfile.STATE_CONNECTED
            if (isConnectState) {
                gatt.discoverServices()
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                onCommunicationAbnormalityListener?.onCommunicationAbnormality()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Without this service or characteristic, ready stays null and writes keep collecting
            // in pending.
            val characteristic = gatt.getService(SERVICE)?.getCharacteristic(CHARACTERISTIC) ?: return
            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic.getDescriptor(CLIENT_CONFIG) ?: return
            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            synchronized(this@AidexBleAdapter) {
                // This takes the same monitor as executeWrite, which re-enters it; with ready set,
                // each queued write goes straight out, in queue order.
                ready = descriptor.characteristic
                pending.forEach { executeWrite(it) }
                pending.clear()
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            onReceiveData(value)
        }
    }

    /** Found transmitters are remembered by serial number and reported to the discover listener. */
    fun setDiscoverCallback() {
        // A transmitter seen again under the same serial number replaces its earlier entry.
        setDiscoverCallback { info ->
            discovered[info.sn] = info
            onDeviceDiscover?.invoke(info)
        }
    }

    fun setOnDeviceDiscover(listener: ((BleControllerInfo) -> Unit)?) {
        onDeviceDiscover = listener
    }

    fun discovered(sn: String): BleControllerInfo? = discovered[sn]

    /** Stops the scan; with isRestart it starts a new one at once. */
    fun stopBtScan(isRestart: Boolean) {
        // The flag is cleared first so that the stop does not restart the scan by itself:
        // stopBtScan(true) stops once, then sets scanWanted and starts.
        scanWanted = false
        executeStopScan()
        scanWanted = isRestart
        if (isRestart) executeStartScan()
    }

    override fun executeStartScan() {
        try {
            bluetoothAdapter?.bluetoothLeScanner?.startScan(scanCallback)
        } catch (e: SecurityException) {
            LogUtil.eAiDEX("start scan: ${e.message}")
        }
    }

    /** A scan that is still wanted starts again after it is stopped. */
    override fun executeStopScan() {
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            LogUtil.eAiDEX("stop scan: ${e.message}")
        }
        if (scanWanted) executeStartScan()
    }

    @Synchronized
    override fun executeConnect(mac: String?) {
        // Asking for the address already connected keeps the existing connection.
        if (mac == null || gatt?.device?.address == mac) return
        gatt?.close()
        // Writes queued for the old device are dropped so they never reach the new one.
        ready = null
        pending.clear()
        gatt = bluetoothAdapter?.getRemoteDevice(mac)?.connectGatt(context, false, gattCallback)
    }

    @Synchronized
    override fun executeDisconnect() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        ready = null
        pending.clear()
        // The flag is cleared here directly instead of waiting for onConnectionStateChange.
        isConnectState = false
    }

    @Synchronized
    override fun executeWrite(data: ByteArray) {
        // With no connection the data is dropped; with a connection that is not yet ready, it is
        // queued.
        val gatt = gatt ?: return
        val characteristic = ready ?: run { pending += data; return }
        gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
    }

    /**
     * Does nothing unless the default transmitter's controller is an AidexXController.
     */
    fun readBootLoaderVersion() {
        (TransmitterManager.instance().default?.controller as? AidexXController)?.getBootVersion()
    }

    /** First 0 when Bluetooth is on, second BluetoothProfile.STATE_CONNECTED (2) when connected. */
    fun getConnectStatus(): Pair<Int, Int> =
        Pair(if (bluetoothAdapter?.isEnabled == true) 0 else 1, if (isConnectState) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED)

    companion object {
        private val SERVICE = UUID.fromString("0000181f-0000-1000-8000-00805f9b34fb")
        private val CHARACTERISTIC = UUID.fromString("00002aa7-0000-1000-8000-00805f9b34fb")
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which is written
        // to turn notifications on.
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        var instance: AidexBleAdapter? = null
            private set

        fun init(context: Context) {
            // The instance is kept on the application context, so a second call from the same app
            // keeps the existing instance with its scan state and connection.
            if (instance?.context != context.applicationContext) instance = AidexBleAdapter(context.applicationContext)
        }
    }
}
