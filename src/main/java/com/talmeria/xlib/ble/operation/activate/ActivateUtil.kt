/*
 * Starts a new sensor on the default transmitter, which must exist and be paired. The
 * SET_NEW_SENSOR reply observer is registered before the command is sent. The reply's success flag
 * then picks onSuccess or OPERATION_FAILED.
 */
package com.talmeria.xlib.ble.operation.activate

import androidx.lifecycle.LifecycleOwner
import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.operation.NewSensorCallback
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.ble.operation.observeReply
import com.microtechmd.blecomm.constant.AidexXOperation

/**
 * Starts a new sensor on the paired transmitter.
 */
object ActivateUtil {
    fun autoNewSensor(callback: NewSensorCallback, canInsertCalibration: Boolean, owner: LifecycleOwner?) {
        val model = TransmitterManager.instance().default
        if (model == null || !model.isPaired) {
            callback.onFailure(OperationCallback.DEVICE_NOT_FOUND)
            return
        }
        // Registered before newSensor() so that a quick reply cannot arrive before anything is
        // listening.
        observeReply(AidexXOperation.SET_NEW_SENSOR) { message ->
            MessageDistributor.instance().removeObserver()
            if (message.isSuccess) callback.onSuccess() else callback.onFailure(OperationCallback.OPERATION_FAILED)
        }
        // With a null controller nothing is sent, so the callback is never called.
        model.aidexController?.newSensor()
    }
}
