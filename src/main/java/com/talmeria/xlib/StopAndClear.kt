package com.talmeria.xlib

import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.device.TransmitterManager

internal suspend fun stopAndClearTransmitter() {
    val transmitterModel = TransmitterManager.instance().default
    // Nothing happens without a default transmitter.
    if (transmitterModel != null) {
        // Disconnects when connected, otherwise stops scanning; the manager is cleared in both
        // cases.
        if (AidexBleAdapter.getInstance()?.isConnectState == true) {
            transmitterModel.controller?.disconnect()
        } else {
            AidexBleAdapter.getInstance()?.stopBtScan(false)
        }
        TransmitterManager.instance().clear()
    }
}
