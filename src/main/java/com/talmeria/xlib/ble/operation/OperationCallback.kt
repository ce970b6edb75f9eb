package com.talmeria.xlib.ble.operation

/**
 * The outcome of an SDK operation. Failure codes: 1 network or authorization failed, 2 init threw,
 * 3/4 authorization refused, 114 permissions missing, 115 Bluetooth off, 116 no token, 117 device
 * not authorized, 118 network unavailable, and the codes below.
 */
interface OperationCallback {
    fun onSuccess()

    fun onFailure(errorCode: Int)

    companion object {
        const val BLUETOOTH_NO_PERMISSION = 114
        const val BLUETOOTH_NO_LOCATION_PERMISSION = 114
        const val DEVICE_NOT_FOUND = 119
        const val OPERATION_FAILED = 120
        const val CALIBRATION_NOT_ALLOWED = 121
    }
}
