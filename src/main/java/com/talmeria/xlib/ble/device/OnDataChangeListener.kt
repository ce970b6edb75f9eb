package com.talmeria.xlib.ble.device

/**
 * Told on the main thread when new readings have been saved.
 */
fun interface OnDataChangeListener {
    fun onDataChange()
}
