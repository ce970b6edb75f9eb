/*
 * Callback interface that receives each BLE message as it arrives.
 */
package com.talmeria.xlib.ble

import com.microtechmd.blecomm.entity.BleMessage

interface MessageObserver {
    fun onMessage(message: BleMessage)
}
