/*
 * Contract for clients that send BGR text payloads and release their connection.
 */
package com.dorrelix.library.common.socket

interface ISocketClient {
    fun sendBgr(data: String)
    fun destroy()
}
