package com.talmeria.xlib

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.operation.OperationCallback
import kotlinx.coroutines.launch

internal class UnpairResultHandler(
    private val callback: OperationCallback
) : (Boolean, Int) -> Unit {
    override fun invoke(status: Boolean, error: Int) {
        // The observer is removed on both success and failure.
        MessageDistributor.instance().removeObserver()
        if (status) {
            callback.onSuccess()
            // onSuccess is reported before the reload is launched, not after it finishes.
            CGMManager.mainScope.launch {
                loadTransmitterAfterUnpair()
            }
        } else {
            callback.onFailure(error)
        }
    }
}
