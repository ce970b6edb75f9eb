package com.talmeria.xlib.ble

/**
 * Told when the connection to the transmitter drops with an error.
 */
fun interface CommunicationAbnormalListener {
    fun onCommunicationAbnormality()
}
