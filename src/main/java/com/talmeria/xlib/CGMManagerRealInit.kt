package com.talmeria.xlib

import com.talmeria.xlib.ble.device.TransmitterManager

/**
 * Called during init; runs the same load used after unpairing.
 */
internal suspend fun loadTransmitterOnInit() {
    TransmitterManager.instance().loadTransmitter()
}
