/*
 * Sends a blood glucose reference to the default transmitter. It is refused unless the latest
 * broadcast info has a time offset and the model allows calibration. The SET_CALIBRATION observer
 * is set up before the calibration is sent, and the reply's success flag picks the outcome.
 */
package com.talmeria.xlib.ble.operation.calibrate

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.ble.operation.observeReply
import com.talmeria.xlib.entity.CalibrationInfo
import com.microtechmd.blecomm.constant.AidexXOperation

/**
 * Sends a blood glucose reference (mg/dL) to the paired transmitter, dated by the last broadcast.
 */
object CalibrateUtil {
    fun calibrate(bloodSugarValue: Int, callback: OperationCallback) {
        val model = TransmitterManager.instance().default
        if (model == null) {
            callback.onFailure(OperationCallback.DEVICE_NOT_FOUND)
            return
        }
        // The first element of the latest broadcast info is the calibration's time offset; with no
        // broadcast yet it is null.
        val timeOffset = model.latestAdInfo?.first
        // Both a missing offset and a model that disallows calibration give
        // CALIBRATION_NOT_ALLOWED (121), never DEVICE_NOT_FOUND.
        if (timeOffset == null || !model.isAllowCalibration()) {
            callback.onFailure(OperationCallback.CALIBRATION_NOT_ALLOWED)
            return
        }
        observeReply(AidexXOperation.SET_CALIBRATION) { message ->
            MessageDistributor.instance().removeObserver()
            if (message.isSuccess) callback.onSuccess() else callback.onFailure(OperationCallback.OPERATION_FAILED)
        }
        // The reading is sent in mg/dL together with the offset.
        model.calibration(CalibrationInfo(bloodSugarValue, timeOffset))
    }
}
