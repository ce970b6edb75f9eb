package com.talmeria.xlib

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.operation.OperationCallback
import kotlinx.coroutines.launch

class DeleteCallback(private val callback: OperationCallback) :
    Function2<Boolean, Int, Unit> {
    override fun invoke(result: Boolean, errorType: Int) {
        // The observer is removed on both outcomes, before the caller is told.
        MessageDistributor.instance().removeObserver()
        if (result) {
            callback.onSuccess()
            // The reload runs only on success and is launched on mainScope, so the caller's
            // onSuccess comes first.
            CGMManager.mainScope.launch {
                TransmitterManager.instance().loadTransmitter()
            }
        } else {
            callback.onFailure(errorType)
        }
    }
}
