package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.ble.operation.pair.PairUtil
import com.microtechmd.blecomm.controller.BleControllerProxy

internal suspend fun CGMManager.pairWithProxy(
    callback: OperationCallback,
    proxy: BleControllerProxy
) {
    // No pairing is attempted when checkEnv returns false.
    if (!checkEnv(callback)) return
    PairUtil.pair(proxy, CGMManagerPairCallback(callback))
}
