package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

/**
 * Returns rows matching all three upload-state values, oldest idx first, capped at 1000 per call.
 * Further pending rows are only reached once these stop matching the filter.
 */
internal suspend fun queryNeedUpdateCgmHistory(): List<CGMHistoryEntity> {
    val list = ArrayList<CGMHistoryEntity>()
    var cursor: Cursor? = null
    try {
        val database = DBManager.writableDatabase
        cursor = database?.query(
            "CGMHistoryEntity",// 表名
            null,// 查询的列名
            // 查询条件
            "briefUploadState=? AND rawUploadState=? AND uploadState=?",
            arrayOf("2", "2", "1"),
            null,
            null,
            "idx",// 排序条件
            "1000"// 设置查询结果集的最大行数
        )
        // If an exception is thrown partway, the rows already added are still returned.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val history = CGMHistoryEntity()
                history.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                history.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                history.quality = cursor.getInt(cursor.getColumnIndexOrThrow("quality"))
                history.eventWarning = cursor.getInt(cursor.getColumnIndexOrThrow("eventWarning"))
                history.uploadState = cursor.getInt(cursor.getColumnIndexOrThrow("uploadState"))
                history.briefUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("briefUploadState"))
                history.rawUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("rawUploadState"))
                history.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                history.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                history.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                history.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                history.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                history.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
                val smoothIndex = cursor.getColumnIndexOrThrow("smooth")
                // A NULL smooth keeps the entity's default instead of being read as 0.
                if (!cursor.isNull(smoothIndex)) {
                    history.smooth = cursor.getFloat(smoothIndex)
                }
                history.smoothState = cursor.getInt(cursor.getColumnIndexOrThrow("smoothState"))
                history.rawIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
                history.glucoseIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
                history.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                history.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))

                // Raw values are stored encrypted as text, and a decrypted "null" marks an absent
                // value. Any other non-numeric text makes toFloat throw, which ends the loop
                // through the catch below.
                var str = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawOne")))
                history.rawOne = if (str == "null") null else str.toFloat()

                str = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawTwo")))
                history.rawTwo = if (str == "null") null else str.toFloat()

                str = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawVc")))
                history.rawVc = if (str == "null") null else str.toFloat()

                history.frontRecordId = cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
                history.cgmRecordId = cursor.getString(cursor.getColumnIndexOrThrow("cgmRecordId"))
                history.autoIncrementColumn = cursor.getLong(cursor.getColumnIndexOrThrow("autoIncrementColumn"))
                history.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
                history.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))

                list.add(history)
                cursor.moveToNext()
            }
        }
    } catch (e: Exception) {
        LogUtil.eAiDEX("queryNeedUpdateCgmHistory err -> ${e.message}")
    } finally {
        cursor?.close()
    }
    return list
}
