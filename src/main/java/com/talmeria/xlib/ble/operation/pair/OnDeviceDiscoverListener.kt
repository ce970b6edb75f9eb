/*
 * A single-method listener that is handed the controller proxy of a discovered device.
 */
package com.talmeria.xlib.ble.operation.pair

import com.microtechmd.blecomm.controller.BleControllerProxy

fun interface OnDeviceDiscoverListener {
    fun onDeviceDiscover(controller: BleControllerProxy)
}
