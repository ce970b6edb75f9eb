/*
 * Connects to a WebSocket at construction and forwards what the server sends to a SocketCallback.
 * The URL gets deviceInfo and authToken query parameters, a listener is attached, and connecting
 * then starts in the background. A close with code 4401 or any socket error is reported and tears
 * the connection down, while other closes report nothing. If building the socket fails, the error
 * message goes to onError and ws stays uninitialized, which sendBgr and destroy both check.
 */
package com.dorrelix.library.common.socket

import android.os.Build
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame

class SocketClient(
    val socketCallback: SocketCallback?,
    url: String,
    token: String
) :
    ISocketClient {
    private lateinit var ws: WebSocket

    init {
        // Spaces become underscores; manufacturer "A B" and model "C" give Android_A_B_C.
        val deviceInfo = "Android ${Build.MANUFACTURER}_${Build.MODEL}".replace(" ", "_")
        try {
            val factory = WebSocketFactory()
                .setConnectionTimeout(5000)
            ws = factory.createSocket("$url?deviceInfo=${deviceInfo}&authToken=$token")
                .apply {
                    addListener(object : WebSocketAdapter() {
                        override fun onTextMessage(websocket: WebSocket, message: String) {
                            socketCallback?.onEvent(message)
                        }

                        override fun onDisconnected(
                            websocket: WebSocket?,
                            serverCloseFrame: WebSocketFrame?,
                            clientCloseFrame: WebSocketFrame?,
                            closedByServer: Boolean
                        ) {
                            // 4401 is the server's authentication failure close code
                            serverCloseFrame?.closeCode?.let {
                                if (serverCloseFrame.closeCode == 4401) {
                                    socketCallback?.onAuthError()
                                    // Clearing listeners before disconnecting keeps any later
                                    // events from reaching socketCallback.
                                    ws.clearListeners()
                                    ws.disconnect()
                                }
                            }
                        }

                        override fun onError(websocket: WebSocket?, exception: WebSocketException?) {
                            socketCallback?.onError(exception?.message!!)
                            ws.clearListeners()
                            ws.disconnect()
                        }
                    })
                }
            // Connecting runs in the background, so sendBgr drops data until the socket is open.
            // It starts once ws and its listener are in place, so no early error or close is missed.
            ws.connectAsynchronously()
        } catch (e: Exception) {
            e.printStackTrace()
            // Errors without a message are only printed, not reported.
            e.message?.let { socketCallback?.onError(it) }
        }
    }

    override fun sendBgr(data: String) {
        // ws is uninitialized when socket creation failed in init; data is dropped then, and also
        // while the socket is not yet open.
        if (::ws.isInitialized && ws.isOpen) ws.sendText(data)
    }

    override fun destroy() {
        if (!::ws.isInitialized) return
        try {
            // A close frame is sent before disconnecting, and any exception during teardown is
            // ignored.
            ws.run {
                clearListeners()
                sendClose()
                disconnect()
            }
        } catch (e: Exception) {
        }
    }
}
