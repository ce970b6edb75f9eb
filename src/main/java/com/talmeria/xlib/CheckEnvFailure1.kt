package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.OperationCallback
import kotlin.jvm.internal.Ref

class CheckEnvFailure1(private val pass: Ref.BooleanRef, private val callback: OperationCallback):()->Unit {
    /**
     * Reports 114 first, then clears the shared pass flag through the Ref.
     */
    override fun invoke() {
        callback.onFailure(114)
        pass.element = false
    }
}
