/*
 * Pairs and unpairs transmitters and reports each result as (success, error code), with 0 for
 * success. Pairing runs in order. The discovered serial is looked up, then the server authorizes
 * the device. Next a bond-state receiver and a PAIR reply observer are set up, and only then is
 * the pair command sent. The reply must succeed and the proxy must hold a key before the model is
 * saved and made the default. Unpairing either clears the stored pairing at once or waits for the
 * transmitter's UNPAIR reply first.
 */
package com.talmeria.xlib.ble.operation.pair

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.device.TransmitterModel
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.ble.operation.observeReply
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.util.SDKScope
import com.microtechmd.blecomm.constant.AidexXOperation
import com.microtechmd.blecomm.controller.AidexXController
import com.microtechmd.blecomm.controller.BleControllerProxy
import kotlinx.coroutines.launch

/**
 * Pairing and unpairing. The callback gets (success, error code).
 */
object PairUtil {
    /**
     * At most one bond-state receiver is kept. Registering a new one unregisters the previous one
     * first.
     */
    private var bondStateChangeReceiver: BroadcastReceiver? = null

    /** Pairs a transmitter found by the scan. */
    fun pair(sn: String, callback: (Boolean, Int) -> Unit) {
        // The serial must be among the devices the adapter has discovered. A null adapter also
        // gives DEVICE_NOT_FOUND (119).
        val info = AidexBleAdapter.instance?.discovered(sn)
        if (info == null) {
            callback(false, OperationCallback.DEVICE_NOT_FOUND)
            return
        }
        // Builds a controller from the discovery info and runs the suspending overload on the SDK
        // scope.
        SDKScope.instance().launch { pair(AidexXController.getInstance(info), callback) }
    }

    /**
     * The server authorizes the transmitter first. Its pairing reply carries the key; the paired
     * transmitter is then stored and becomes the default.
     */
    suspend fun pair(proxy: BleControllerProxy, callback: (Boolean, Int) -> Unit) {
        // A null device name is sent as an empty string. If authorization fails, its error code
        // goes to the caller unchanged.
        CGMManager.instance().deviceAuth(proxy.sn, proxy.name ?: "", object : OperationCallback {
            override fun onSuccess() {
                // The receiver is registered only when the SDK has a context. Without one, a
                // refused bond does not fail the pairing.
                CGMManager.context?.let { registerBondStateChangeReceiver(it, proxy, callback) }
                // The model hands the transmitter's replies on; model 0 unless told otherwise, its
                // setter giving the sensor's 15-day life.
                val model = TransmitterModel.instance(SensorEntity(proxy.sn).apply {
                    deviceModel = 0
                    deviceMac = proxy.mac
                    deviceName = proxy.name
                }, proxy)
                // A failed reply, or a reply that leaves the proxy without a key, reports
                // OPERATION_FAILED and saves nothing.
                observeReply(AidexXOperation.PAIR) { message ->
                    if (!message.isSuccess || proxy.key == null) {
                        callback(false, OperationCallback.OPERATION_FAILED)
                        return@observeReply
                    }
                    // Saving runs on the SDK scope. Only a successful save makes the model the
                    // default and reports (true, 0); a failed save reports (false, 120).
                    SDKScope.instance().launch {
                        model.savePair { saved ->
                            if (saved) TransmitterManager.instance().set(model)
                            callback(saved, if (saved) 0 else OperationCallback.OPERATION_FAILED)
                            if (saved) {
                                // Message observation and proxy registration start only after the
                                // pairing is saved.
                                model.observerMessage()
                                proxy.register()
                            }
                        }
                    }
                }
                (proxy as AidexXController).pair()
            }

            override fun onFailure(errorCode: Int) {
                callback(false, errorCode)
            }
        })
    }

    /**
     * Unpairs the default transmitter. isForce clears the pairing here without waiting for the
     * transmitter's reply.
     */
    fun unpair(isForce: Boolean, callback: (Boolean, Int) -> Unit) {
        // Only the default transmitter can be unpaired. Having none gives DEVICE_NOT_FOUND.
        val model = TransmitterManager.instance().default
        if (model == null) {
            callback(false, OperationCallback.DEVICE_NOT_FOUND)
            return
        }
        // Shared by both paths. It reports (true, 0) whenever clearPairInfo calls back.
        val clear = { SDKScope.instance().launch { model.clearPairInfo { callback(true, 0) } } }
        if (isForce) {
            clear()
            return
        }
        // Without force, a failed UNPAIR reply leaves the stored pairing in place and reports
        // OPERATION_FAILED.
        observeReply(AidexXOperation.UNPAIR) { message ->
            if (message.isSuccess) clear() else callback(false, OperationCallback.OPERATION_FAILED)
        }
        // With a null controller nothing is sent and the callback is not called.
        model.aidexController?.unpair()
    }

    /** A bond the phone refuses while pairing fails the pairing. */
    private fun registerBondStateChangeReceiver(context: Context, proxy: BleControllerProxy, callback: (Boolean, Int) -> Unit) {
        unregisterBondStateChangeReceiver(context)
        bondStateChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Matches only this transmitter's address moving from BOND_BONDING to BOND_NONE,
                // which is a bond attempt that ended without a bond. The -1 defaults keep a
                // missing extra from matching.
                if (device?.address == proxy.mac && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) == BluetoothDevice.BOND_NONE &&
                    intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1) == BluetoothDevice.BOND_BONDING) {
                    // The distributor's observer is removed before failure is reported, so a late
                    // PAIR reply is not acted on.
                    MessageDistributor.instance().removeObserver()
                    callback(false, OperationCallback.OPERATION_FAILED)
                }
            }
        }
        context.registerReceiver(bondStateChangeReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
    }

    fun unregisterBondStateChangeReceiver(context: Context) {
        // The receiver may have been registered with another context, or removed already.
        bondStateChangeReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        // Cleared even when unregistering threw, so the next registration starts fresh.
        bondStateChangeReceiver = null
    }
}
