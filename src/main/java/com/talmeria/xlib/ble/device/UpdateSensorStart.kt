package com.talmeria.xlib.ble.device

import android.util.Pair
import com.talmeria.xlib.BuildConfig
import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.util.LogUtil
import java.time.Instant
import java.util.Date

suspend fun TransmitterModel.updateSensorStart(sensorStartTime: Pair<Date, Instant>) {
    updateStart(sensorStartTime)
    // The long connection starts only if this insert succeeds and the keepAlive build flag is set.
    val insert = TransmitterDAO.insertTransmitter(entity)
    if (insert) {
        if (BuildConfig.keepAlive) {
            startLongConnect()
        }
    } else
        LogUtil.eAiDEX("Update sensor start time error")
}
