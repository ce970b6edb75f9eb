package com.talmeria.xlib.ble.device

/**
 * The success flag is ignored, so the callback runs on both outcomes.
 */
class ClearPairInfoCallback(private val callback: (() -> Unit)?) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        callback?.invoke()
    }
}
