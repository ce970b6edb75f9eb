package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

/**
 * Returns at most 100 CalibrateEntity rows with uploadState 1, lowest idx first. The list is empty
 * when the database is null, nothing matches, or the first row fails to read.
 */
internal fun queryNeedUploadCalHistory(): List<CalibrateEntity> {

    val list = ArrayList<CalibrateEntity>()
    var cursor: Cursor? = null
    try {
        val database = DBManager.writableDatabase
        cursor = database?.query(
            "CalibrateEntity", null, "uploadState=?",
            arrayOf("1"), null, null, "idx", "100"
        )

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val count = cursor.count
            for (i in 0 until count) {
                val entity = CalibrateEntity()
                // Column names differ from the entity fields: calIndex, isValid, deviceTimeStamp
                // and timeZone feed index, valid, timestamp and appTimeZone.
                entity.index =
                    cursor.getInt(cursor.getColumnIndexOrThrow("calIndex"))
                // cf and offset are stored encrypted. A decrypted value that is not a number
                // throws, which ends the loop and returns only the rows already added.
                entity.cf =
                    AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("cf"))).toFloat()
                entity.offset =
                    AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("offset"))).toFloat()
                entity.idx =
                    cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                entity.referenceGlucose =
                    cursor.getInt(cursor.getColumnIndexOrThrow("referenceGlucose"))
                entity.valid =
                    cursor.getInt(cursor.getColumnIndexOrThrow("isValid"))
                entity.sensorId =
                    cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                entity.uploadState =
                    cursor.getInt(cursor.getColumnIndexOrThrow("uploadState"))
                entity.deviceSn =
                    cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                entity.timestamp =
                    cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                entity.appTime =
                    cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                entity.appTimeZone =
                    cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                entity.dstOffset =
                    cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                entity.timeOffset =
                    cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
                entity.other =
                    cursor.getString(cursor.getColumnIndexOrThrow("other"))
                entity.data =
                    cursor.getString(cursor.getColumnIndexOrThrow("data"))
                list.add(entity)
                cursor.moveToNext()
            }
        }

    } catch (e: Exception) {
        // The error is only logged, so callers cannot tell a partial list from a complete one.
        LogUtil.eAiDEX("queryNeedUploadCalHistory err -> ${e.message}")
    } finally {
        cursor?.close()
    }
    return list
}
