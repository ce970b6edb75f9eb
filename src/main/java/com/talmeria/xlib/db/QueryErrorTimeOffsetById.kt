package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.util.LogUtil

/**
 * Uses the same filter as queryErrorById but returns only the timeOffset values, ascending. On an
 * exception it logs and returns the offsets gathered so far.
 */
suspend fun queryErrorTimeOffsetById(sensorId: String, startIndex: Int): List<Int> {
    val indexArray = arrayListOf<Int>()
    var query: Cursor? = null
    try {
        val db = DBManager.getWritableDatabase()
        query = db?.query(
            "CGMHistoryEntity",
            null,
            "sensorId=? and status =? and timeOffset>? ",
            arrayOf(sensorId, "2", startIndex.toString()),
            null,
            null,
            "timeOffset",
            null
        )
        query?.let {
            if (it.count > 0) {
                it.moveToFirst()
                val count = it.count
                var i = 0
                while (i < count) {
                    indexArray.add(it.getInt(it.getColumnIndexOrThrow("timeOffset")))
                    it.moveToNext()
                    i++
                }
            }
        }
    } catch (e: Exception) {
        LogUtil.eAiDEX("queryErrorTimeOffsetById err -> " + e.message)
    } finally {
        query?.close()
    }

    return indexArray
}
