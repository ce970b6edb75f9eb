package com.talmeria.xlib

import android.content.Context
import com.talmeria.xlib.ble.operation.OperationCallback
import kotlin.jvm.internal.Ref

class InitAuthTask(
    private val manager: CGMManager,
    private val secretForCheck: Ref.ObjectRef<String>,
    private val context: Context,
    private val callback: OperationCallback?
) {
    /**
     * realInit runs only after account auth succeeds, and auth failure codes pass through
     * unchanged. The secret is read from the Ref when run starts.
     */
    suspend fun run() {
        manager.accountAuth(
            secretForCheck.element,
            object : OperationCallback {
                override fun onSuccess() {
                    manager.realInit(context, callback)
                }

                override fun onFailure(errorCode: Int) {
                    callback?.onFailure(errorCode)
                }
            }
        )
    }
}
