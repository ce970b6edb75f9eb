/*
 * Reacts to any received broadcast by logging and, when an adapter instance exists and is not
 * connected, calling executeStopScan; the whole block is passed to Throttle.emit with 3000.
 */
package com.talmeria.xlib.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.Throttle

class TimeChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Throttle.instance().emit(3000) {
            LogUtil.eAiDEX("System time modified, restart ble scan")
            AidexBleAdapter.instance?.let {
                if (!it.isConnectState) AidexBleAdapter.instance?.executeStopScan()
            }
        }
    }
}
