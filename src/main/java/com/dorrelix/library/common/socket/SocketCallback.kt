/*
 * Receives incoming messages, authentication failures and error messages from a socket client.
 */
package com.dorrelix.library.common.socket

interface SocketCallback {
    fun onEvent(message: String)
    fun onAuthError()
    fun onError(message: String)
}
