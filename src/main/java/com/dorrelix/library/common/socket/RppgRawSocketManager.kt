/*
 * Owns at most one ISocketClient, replacing it on startSocket and destroying it on stopSocket or
 * when an attached lifecycle reaches ON_DESTROY.
 */
package com.dorrelix.library.common.socket

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

class RppgRawSocketManager {
    private var url: String? = null
    private var socket: ISocketClient? = null

    fun init(url: String, owner: LifecycleOwner? = null) {
        this.url = url
        owner?.let { attachToLifecycle(it) }
    }

    fun update(bgrSignal: DoubleArray?, timestamp: Long) {
        // With no socket this does nothing; [1.0, 2.0] at timestamp 5 gives {bgrSignal:[1.0, 2.0],
        // timestamp: 5}, and a null signal gives an empty array.
        socket?.sendBgr("{bgrSignal:[${bgrSignal?.joinToString() ?: ""}], timestamp: $timestamp}")
    }

    fun attachToLifecycle(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                stopSocket()
            }
        })
    }

    fun startSocket(token: String, url: String, callback: SocketCallback?) {
        // The earlier connection is closed before the new one starts.
        stopSocket()
        socket = SocketClient(callback, url, token)
    }

    fun stopSocket() {
        socket?.let {
            it.destroy()
            socket = null
        }
    }
}
