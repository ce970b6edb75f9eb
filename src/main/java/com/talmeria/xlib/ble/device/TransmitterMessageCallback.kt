package com.talmeria.xlib.ble.device

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.util.ByteUtils
import com.microtechmd.blecomm.controller.BleController
import com.microtechmd.blecomm.entity.BleMessage

object TransmitterMessageCallback : BleController.MessageCallback {
    override fun onReceive(
        what: Int,
        status: Boolean,
        response: ByteArray?
    ) {
        // State stays 1 when the response is empty or the code is 1 to 3.
        var msgState = 1
        var params: ByteArray? = response

        // Codes 1 to 3 pass the response through untouched, with state 1.
        if (what in 1..3) {
            // do nothing
        } else {
            // the first byte carries the message state, the rest is the payload
            if (response!!.isNotEmpty()) {
                params = if (response.size > 1) {
                    ByteUtils.subByte(response, 1, response.size - 1)
                } else {
                    // A one-byte response gives an empty payload, not null.
                    byteArrayOf()
                }
                msgState = response[0].toInt()
            }
        }
        val message = BleMessage(what, status, params, msgState)
        MessageDistributor.instance().send(message)
    }
}
