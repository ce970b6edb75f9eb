/*
 * Receives a request's result text, or a failure code with a message.
 */
package com.talmeria.xlib.net.http

interface RequestCallback {
    fun onSuccess(result: String?)

    fun onFailure(code: Int, msg: String?)
}
