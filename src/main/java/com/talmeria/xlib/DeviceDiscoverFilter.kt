package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.pair.OnDeviceDiscoverListener
import com.microtechmd.blecomm.controller.AidexXController
import com.microtechmd.blecomm.controller.BleControllerInfo

/**
 * Discovery callback that forwards only type 4 devices with a 10-character serial.
 */
internal class DeviceDiscoverFilter(
    private val listener: OnDeviceDiscoverListener
) : (BleControllerInfo) -> Unit {
    override fun invoke(controllerInfo: BleControllerInfo) {
        // type 4: AidexX transmitter, reported with a 10-character serial number
        if (controllerInfo.sn.length == 10 && controllerInfo.type == 4) {
            // A controller is obtained only for devices passing that filter.
            val controller = AidexXController.getInstance(
                controllerInfo
            )
            if (controllerInfo.type == 4) {
                listener.onDeviceDiscover(controller)
            }
        }
    }
}
