package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.retro.SmoothGlucose
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.entity.CGMDataEntity
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.util.LogUtil
import java.util.Date

/**
 * Returns rows whose deviceTimeStamp lies between begin and end, both bounds inclusive, split into
 * a history list and a buffer list. If anything throws, neither list is assigned and the caller
 * gets the entity's defaults rather than partial data.
 */
internal suspend fun queryHistoryByTimeRange(deviceSN: String?, begin: Date, end: Date): CGMDataEntity {
    LogUtil.dAiDEX("queryHistoryByTimeRange $deviceSN range:$begin(${begin.time}) ~ $end(${end.time})")
    val res = CGMDataEntity()
    var cursor: Cursor? = null
    try {
        val database = DBManager.writableDatabase
        LogUtil.dAiDEX("queryHistoryByTimeRange db ${database?.version}")
        val sql = "SELECT * FROM CGMHistoryEntity WHERE deviceTimeStamp >= " + begin.time + " and deviceTimeStamp  <= " + end.time
        // Without a serial number, rows from every device are returned with no ORDER BY. The first
        // and last offsets logged below then follow query order, not guaranteed timeOffset order.
        cursor = if (deviceSN.isNullOrEmpty()) {
            database?.rawQuery(sql, null)
        } else {
            database?.query(
//            table：表名
                "CGMHistoryEntity",
//                columns：要查询的列名
                null,
//                selection：查询条件
                "deviceTimeStamp >= ? and deviceTimeStamp <= ? and deviceSn = ? ",
//                selectionArgs：查询条件值
                arrayOf(begin.time.toString(), end.time.toString(), deviceSN),
//                groupBy：分组
                null,
//                having：having子句
                null,
//                orderBy：排序
                "timeOffset",
//                limit：分页查询限制
                null
            )
        }
        val bufferIndex = SmoothGlucose.refreshLength()
        // records after (briefIndex - refreshLength) go to the buffer list, older ones to the history list
        val beginOffset = (TransmitterManager.instance().default?.entity?.briefIndex ?: 0) - bufferIndex
        val historyList = ArrayList<CGMHistoryEntity>()
        val bufferList = ArrayList<CGMHistoryEntity>()
        // A null database gives a null cursor; both lists are still assigned, just empty.
        if (cursor != null) {
            if (cursor.count > 0) {
                LogUtil.dAiDEX("queryHistoryByTimeRange count > 0")
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val history = CGMHistoryEntity()
                    history.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                    history.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                    history.eventWarning = cursor.getInt(cursor.getColumnIndexOrThrow("eventWarning"))
                    history.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                    history.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                    history.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                    history.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                    history.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                    history.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
                    history.smooth = cursor.getFloat(cursor.getColumnIndexOrThrow("smooth"))
                    history.rawIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
                    history.glucoseIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
                    history.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                    history.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
                    history.deviceStatus = cursor.getInt(cursor.getColumnIndexOrThrow("deviceStatus"))
                    // The comparison is strict, so a record exactly at beginOffset stays in the
                    // history list.
                    if (history.timeOffset > beginOffset) {
                        bufferList.add(history)
                    } else {
                        historyList.add(history)
                    }
                    cursor.moveToNext()
                }
            } else {
                LogUtil.dAiDEX("queryHistoryByTimeRange count = 0")
            }
        }

        if (historyList.isNotEmpty()) {
            LogUtil.dAiDEX("HistoryList :${(historyList.first().timeOffset)} - ${(historyList.last().timeOffset)} (${historyList.size})")
        } else {
            LogUtil.dAiDEX("historyList.isEmpty")
        }

        if (bufferList.isNotEmpty()) {
            LogUtil.dAiDEX("BufferList :${(bufferList.first().timeOffset)} - ${(bufferList.last().timeOffset)} (${bufferList.size})")
        } else {
            LogUtil.dAiDEX("BufferList.isEmpty")
        }
        res.historyList = historyList
        res.bufferList = bufferList
    } catch (e: Exception) {
        LogUtil.dAiDEX("queryHistoryByTimeRange err:${e.message},${e.cause?.message}")
    } finally {
        // *注意在返回时关闭游标 释放连接
        cursor?.close()
    }
    return res
}
