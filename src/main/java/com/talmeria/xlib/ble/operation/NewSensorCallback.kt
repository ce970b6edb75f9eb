/*
 * An operation callback with one extra method, onProgress, which receives an integer progress
 * value.
 */
package com.talmeria.xlib.ble.operation

interface NewSensorCallback : OperationCallback {
    fun onProgress(num: Int)
}
