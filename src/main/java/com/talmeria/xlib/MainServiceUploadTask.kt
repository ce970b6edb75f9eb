package com.talmeria.xlib

import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.service.DataUploadUtil

class MainServiceUploadTask {
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun run() {
        // Uploads run in order: CGM history, calibration history, then sensor info.
        DataUploadUtil.uploadCgmHistory()
        DataUploadUtil.uploadCalHistory()
        val transmitterPo = TransmitterDAO.queryNeedUpload()
        // A record without a sensorId is skipped.
        if (transmitterPo != null && transmitterPo.sensorId != null) {
            // upload state 2 means the sensor info is already uploaded
            if (transmitterPo.uploadState != 2) {
                DataUploadUtil.uploadSensorInfo(transmitterPo)
            }
        }
    }
}
