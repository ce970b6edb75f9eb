package com.talmeria.xlib.db

import android.database.sqlite.SQLiteDatabase

import com.talmeria.retro.SmoothGlucose
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.util.LogUtil

/**
 * Returns false if the list is empty, the database is unavailable, or any insert or update fails.
 * Entries in the list are modified in place (smooth, smoothState) before they are inserted.
 */
private fun insertCgmHistoryList(
    list: List<CGMHistoryEntity>,
    trends: Float,
): Boolean {

    var db: SQLiteDatabase? = null
    var success = false
    try {

        val updateList = mutableListOf<CGMHistoryEntity>()


        LogUtil.dAiDEX("insertCgmHistoryList start")

        // Throws on an empty list; the catch below turns that into false.
        val sensorId =   list.first().sensorId
        // Treats sensorLifeTime as days, e.g. 15 → 21600 minutes. Null when there is no default
        // transmitter, which skips the sensor-life rule.
        val sensorLifeMinutes = TransmitterManager.instance().default?.entity?.let {
            it.sensorLifeTime * 24 * 60
        }


        val historyLength = SmoothGlucose.refreshLength()
        // Offset of the last stored row before this batch. If the batch starts at 101, this is
        // 100.
        val oldOffset = list.first().timeOffset - 1


        LogUtil.d("原来数据sensorId :${sensorId} --- ${historyLength}")
        LogUtil.d("原来BG数据长度 :${oldOffset} ,timeOffset : ${oldOffset}")

        LogUtil.d("新增多少条数据 : ${list.size} , ${list}")

        val items = FloatArray(list.size) { index ->
            val data = list[index]
            val data1 = data.glucose
            // A non-zero status or a missing glucose value becomes NaN, so it still takes up a
            // slot in the appended series.
            if (data.status != 0) { //数据无效设置为NaN
                Float.NaN
            } else if (data1 != null) {
                data1.toFloat()
            } else Float.NaN
        }

        LogUtil.d("原数据：${items.contentToString()}")

        //1.更新lib中retroGlucose 中的数据
        val updateSmoothGlucose = TransmitterManager.instance().default?.retroGlucose?.append(
            items,
            trends
        )

        LogUtil.d("更新数据长度 :${updateSmoothGlucose?.size} ,需要更新数据 : ${updateSmoothGlucose?.contentToString()}")

        // Last offset of the batch, assuming the offsets are contiguous. For example, 100 + 5 =
        // 105.
        val end = oldOffset + list.size

        // The last list.size values match the new readings. Any values before them revise stored
        // rows ending at oldOffset. With size 8 and end 105, rows 98..100 are updated.
        if (updateSmoothGlucose != null && updateSmoothGlucose.size >= list.size) {

            LogUtil.d("更新数据段 ${end - updateSmoothGlucose.size + 1} ... $oldOffset")
            //更新相关数据 使用updateSmoothGlucose 中的数据
            for (index in (end - updateSmoothGlucose.size + 1)..oldOffset) {
                val data = CGMHistoryEntity().apply {
                    timeOffset = index
                    this.sensorId = sensorId
                }

                // Maps an offset to its array slot: offset 98 maps to 0.
                val newSmooth = updateSmoothGlucose[index - (end - updateSmoothGlucose.size + 1)]
                // A NaN leaves smooth unset rather than storing NaN.
                if (!newSmooth.isNaN()) {
                    data.smooth = newSmooth
                }
                // State 2 applies past the sensor life or when the offset is historyLength or more
                // behind the batch end. Otherwise the state is 1.
                if (sensorLifeMinutes != null && list.last().timeOffset >= sensorLifeMinutes) {
                    data.smoothState = 2 //补齐数据
                } else if (end - historyLength >= data.timeOffset) {
                    data.smoothState = 2 //补齐数据
                } else {
                    data.smoothState = 1 //基线数据
                }
                updateList.add(data)

            }
            LogUtil.d("更新数据信息：${updateList.size}条 ${updateList}")

            //2. 更新DB插入的数据
            //获取最新的没有平滑数据
            val isSmooth = mutableListOf<Float>()
            LogUtil.d("插入数据段:${updateSmoothGlucose.size - list.size}  --- ${updateSmoothGlucose.size - 1}")
            for (index1 in list.indices) {
                val data = list[index1]
                val newSmooth = updateSmoothGlucose[updateSmoothGlucose.size - list.size + index1]
                if (!newSmooth.isNaN()) {
                    data.smooth = newSmooth
                }
                if (sensorLifeMinutes != null && list.last().timeOffset >= sensorLifeMinutes) {
                    data.smoothState = 2 //补齐数据
                } else if (end - historyLength >= data.timeOffset) {
                    data.smoothState = 2 //补齐数据
                } else {
                    data.smoothState = 1 //基线数据
                }
                isSmooth.add(data.smooth ?: Float.NaN)
            }

            LogUtil.d("插入数据信息：${list.size} ,${list}")
        }
        db = DBManager.getWritableDatabase()

        if (db != null) {
            db.beginTransaction()

            LogUtil.d("插入数据信息: $list")

            // Any failed write throws, so setTransactionSuccessful is skipped and endTransaction
            // rolls back every insert and update in this batch.
            for (data in list) {
                if (!HistoryDAO.insertCgmHistory(db, data)) {
                    throw Exception("insertCgmHistory fail")
                }
            }

            if (updateList.size > 0) {
                for (updateData in updateList) {
                    if (!HistoryDAO.updateCgmHistory(db, updateData)) {
                        throw Exception("updateCgmHistory fail")
                    }
                }
            }

            db.setTransactionSuccessful()
            success = true
        }
    } catch (e: Exception) {
        e.printStackTrace()
        LogUtil.dAiDEX("insertCgmHistoryList err -> ${e.message}, ${e.cause}")
    } finally {
        LogUtil.d("历史数据执行完毕")
        db?.endTransaction()
    }
    return success
}
