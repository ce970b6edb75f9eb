package com.talmeria.xlib.ble.operation

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.MessageObserver
import com.microtechmd.blecomm.entity.BleMessage

/**
 * Waits for the transmitter's reply to one operation and hands it on; other messages pass by.
 */
internal fun observeReply(operation: Int, onReply: (BleMessage) -> Unit) {
    MessageDistributor.instance().observer(object : MessageObserver {
        override fun onMessage(message: BleMessage) {
            if (message.operation == operation) onReply(message)
        }
    })
}
