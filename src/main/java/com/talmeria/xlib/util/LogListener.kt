/*
 * A single-method listener that is handed each log message as a string.
 */
package com.talmeria.xlib.util

fun interface LogListener {
    fun onLog(msg: String)
}
