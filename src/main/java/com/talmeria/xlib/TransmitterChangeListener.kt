package com.talmeria.xlib

import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.device.DeviceModel
import kotlinx.coroutines.launch

class TransmitterChangeListener(private val manager: CGMManager) :
    Function1<DeviceModel?, Unit> {
    /**
     * Null transmitters are ignored. isPaired is checked inside the launched coroutine, and the
     * BLE scan is stopped before register.
     */
    override fun invoke(transmitter: DeviceModel?) {
        if (transmitter != null) {
            CGMManager.mainScope.launch {
                if (transmitter.isPaired()) {
                    AidexBleAdapter.getInstance()?.stopBtScan(true)
                    manager.register()
                }
            }
        }
    }
}
