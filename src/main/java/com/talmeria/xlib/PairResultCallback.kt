package com.talmeria.xlib

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.ble.operation.pair.PairUtil
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.state.StatesManager

class PairResultCallback(private val callback: OperationCallback) :
    Function2<Boolean, Int, Unit> {
    override fun invoke(result: Boolean, errorType: Int) {
        // The observer and bond-state receiver are removed on both outcomes; the receiver only
        // when CGMManager.context is non-null.
        MessageDistributor.instance().removeObserver()
        CGMManager.context?.let {
            PairUtil.unregisterBondStateChangeReceiver(it)
        }

        if (result) {
            callback.onSuccess()
            TransmitterManager.instance().default

            // The sensor state is set to normal with every other field null, after the caller's
            // onSuccess has run.
            val statesModel =
                SensorStatusEntity(SensorStatus.SENSOR_STATUS_NORMAL, null, null, null, null, null)
            StatesManager.setState(statesModel)
        } else {
            callback.onFailure(errorType)
        }
    }
}
