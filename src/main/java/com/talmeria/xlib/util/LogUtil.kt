/*
 * Routes SDK log messages to one of two sinks. While no LogListener is registered they go to
 * Android's Log under a fixed tag; once one is set, they go to the listener with a timestamp
 * prefix instead. A separate optional innerLogger callback gets the raw message only through
 * localAndInner and inner.
 */
package com.talmeria.xlib.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogUtil {
    companion object {
        private const val COMMON = "AiDEX-X-SDK"
        var innerLogger: ((String) -> Unit)? = null
        private var outLogListener: LogListener? = null
        /**
         * A getter, so each access builds a fresh formatter and no SimpleDateFormat instance is
         * shared across calls.
         */
        private val format get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH)

        /**
         * Takes a non-null listener, so this setter cannot route output back to Android Log.
         */
        fun setLogListener(listener: LogListener) {
            outLogListener = listener

        }

        /**
         * Writes at info level when no listener is set.
         */
        @JvmStatic
        fun eAiDEX(msg: String) {
            if (outLogListener == null) {
                Log.i(COMMON, msg)
            } else {
                outLogListener?.onLog("${format.format(Date())}>${msg}")
            }
        }

        fun xLogE(msg: String) {
            if (outLogListener == null) {
                Log.i(COMMON, msg)
            } else {
                outLogListener?.onLog("${format.format(Date())}>${msg}")
            }
        }

        @JvmStatic
        fun dAiDEX(msg: String) {
            if (outLogListener == null) {
                Log.d(COMMON, msg)
            } else {
                outLogListener?.onLog("${format.format(Date())}>${msg}")
            }
        }

        /**
         * Always writes to Android Log, even when a listener is registered.
         */
        @JvmStatic
        fun d(msg: String) {
            Log.d(COMMON, msg)
        }

        @JvmStatic
        fun localAndInner(msg: String) {
            if (outLogListener == null) {
                Log.d(COMMON, msg)
            } else {
                outLogListener?.onLog("${format.format(Date())}>${msg}")
            }
            innerLogger?.invoke(msg)
        }

        @JvmStatic
        fun inner(msg: String) {
            innerLogger?.invoke(msg)
        }
    }
}
