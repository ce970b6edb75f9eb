package com.talmeria.xlib.ble.device

import com.microtechmd.blecomm.parser.AidexXBroadcastEntity
import com.microtechmd.blecomm.parser.AidexXHistoryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TransmitterModel.handleAdvertisement(
    adHistories: List<AidexXHistoryEntity>,
    broadcast: AidexXBroadcastEntity,
) {
    val list = withContext(Dispatchers.IO) {
        getHistoriesFromBroadcast(nextEventIndex, adHistories)
    }
    if (list != null && list.isNotEmpty()) {
        // Entries are saved in reverse of the order returned.
        val reversedArray = list!!.asReversed()
        // Trend arrives in tenths, so 25 becomes 2.5.
        val trend = broadcast.abstractEntity.trend / 10f
        saveBriefHistory(reversedArray, false, trend)
    }
}
