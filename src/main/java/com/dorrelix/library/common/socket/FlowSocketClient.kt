/*
 * Provides an ISocketClient that sends text over an optional WebSocket, plus a shared debug
 * logging helper.
 */
package com.dorrelix.library.common.socket

import android.os.Build
import android.util.Log
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketFactory

class FlowSocketClient() : ISocketClient {
    private val deviceInfo = "Android ${Build.MANUFACTURER}_${Build.MODEL}".replace(" ", "_")
    private var ws: WebSocket? = null
    private val factory = WebSocketFactory().setConnectionTimeout(5000)

    override fun sendBgr(data: String) {
        logger("sendBgr $data")
        // Payloads are always logged but are sent only over an open socket; otherwise they are
        // dropped.
        if (ws?.isOpen == true) ws?.sendText(data)
    }

    override fun destroy() {
        try {
            ws?.run {
                clearListeners()
                sendClose()
                disconnect()
            }
        } catch (e: Exception) {
            logger("socket is null")
        }
    }
}

/**
 * Writes debug logs under RPPG_LOGGER unless a tag is given; non-strings are logged via toString.
 */
fun logger(message: Any, tag: String = "RPPG_LOGGER") {
    if (message is String) {
        Log.d(tag, message)
    } else {
        Log.d(tag, message.toString())
    }
}
