package com.talmeria.xlib.ble.device

import com.microtechmd.blecomm.parser.AidexXInstantHistoryEntity

suspend fun TransmitterModel.saveInstantHistory(historyEntity: AidexXInstantHistoryEntity) {
    val list = mutableListOf(historyEntity.history)
    // Trend is in tenths, so 12 becomes 1.2.
    val trend = historyEntity.abstractEntity.trend / 10f
    saveBriefHistory(list, false, trend)
}
