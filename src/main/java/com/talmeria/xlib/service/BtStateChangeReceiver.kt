/*
 * Listens for Bluetooth adapter state changes once register has been called with a context. When
 * the adapter reaches STATE_ON and the default transmitter is paired, it calls the adapter's
 * stopBtScan(true). Every state change is logged, whether or not it leads to that call.
 */
package com.talmeria.xlib.service

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.util.LogUtil

/**
 * When Bluetooth comes back on, scanning for the paired transmitter starts again.
 */
class BtStateChangeReceiver : BroadcastReceiver() {
    /**
     * A null context registers nothing.
     */
    fun register(context: Context?) {
        context?.registerReceiver(this, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent gives null and a missing extra gives ERROR; neither equals STATE_ON.
        val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
        LogUtil.eAiDEX("Bluetooth state --> $state")
        if (state == BluetoothAdapter.STATE_ON && TransmitterManager.instance().default?.isPaired == true) {
            AidexBleAdapter.instance?.stopBtScan(true)
        }
    }
}
