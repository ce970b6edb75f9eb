package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.util.LogUtil

/**
 * 查询最新的length条glucose，按timeOffset升序返回；status不为0的记为NaN。
 * 出错时返回空数组。
 */
internal fun queryHistoryBySnDesc(deviceSn: String, sensorId: String, length: Int): FloatArray {
    var glucoseList = arrayListOf<Float>()
    var cursor: Cursor? = null
    // Stays empty if anything throws before the reversal.
    var result = FloatArray(0)
    try {
        // DESC with LIMIT keeps the newest rows. For example, with timeOffsets 1..10 and length 3,
        // the rows come back as 10, 9, 8.
        cursor = DBManager.writableDatabase?.rawQuery (
            "SELECT glucose,status FROM CGMHistoryEntity WHERE deviceSn = ? and sensorId = ? order by timeOffset DESC LIMIT ?",
            arrayOf(deviceSn, sensorId, length.toString())
        )
        cursor?.use {
            if (it.count > 0) {
                it.moveToFirst()
                for (i in 0 until it.count) {
                    val glucose =
                        it.getFloat(it.getColumnIndexOrThrow("glucose"))

                    if (it.getInt(it.getColumnIndexOrThrow("status")) == 0) {
                        glucoseList.add(glucose)
                    } else {
                        // NaN keeps the entry's position so the indexes stay aligned with
                        // timeOffset.
                        glucoseList.add(Float.NaN)
                    }
                    it.moveToNext()
                }
            }
        }
        // Reversing restores ascending order, which gives [g8, g9, g10] for that example.
        result = glucoseList.asReversed().toFloatArray()
    } catch (e: Exception) {
        LogUtil.eAiDEX("queryHistoryBySnDesc err -> ${e.message}")
    } finally {
        cursor?.close()
    }
    return result
}
