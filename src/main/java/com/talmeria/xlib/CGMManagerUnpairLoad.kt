package com.talmeria.xlib

import com.talmeria.xlib.ble.device.TransmitterManager

/**
 * Reloads transmitter state once unpairing has succeeded.
 */
internal suspend fun loadTransmitterAfterUnpair() {
    TransmitterManager.instance().loadTransmitter()
}
