package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.NewSensorCallback
import com.talmeria.xlib.ble.operation.OperationCallback

class NewSensorForwardCallback(private val callback: OperationCallback) : NewSensorCallback {
    override fun onSuccess() {
        callback.onSuccess()
    }

    override fun onFailure(errorCode: Int) {
        callback.onFailure(errorCode)
    }

    /**
     * Progress updates are dropped; only the final outcome reaches the wrapped callback.
     */
    override fun onProgress(num: Int) {

    }
}
