package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil

/**
 * Returns up to 1000 rows, lowest idx first, whose briefUploadState, rawUploadState and
 * uploadState are all 1. A row with any one of them different is left out. The list is empty when
 * the database is null.
 */
internal fun queryNeedUploadCgmHistory(): List<CGMHistoryEntity> {

    val list = ArrayList<CGMHistoryEntity>()
    var cursor: Cursor? = null
    try {
        val database = DBManager.writableDatabase
        cursor = database?.query(
            "CGMHistoryEntity", null,
            "briefUploadState=? AND rawUploadState=? AND uploadState=?",
            arrayOf("1", "1", "1"), null, null, "idx", "1000"
        )

        // The count check means moveToFirst is only called when a row exists. The loop then runs
        // exactly count times, advancing once per row.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val count = cursor.count
            for (i in 0 until count) {
                val entity = CGMHistoryEntity()
                entity.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                entity.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                entity.quality = cursor.getInt(cursor.getColumnIndexOrThrow("quality"))
                entity.eventWarning = cursor.getInt(cursor.getColumnIndexOrThrow("eventWarning"))
                entity.uploadState = cursor.getInt(cursor.getColumnIndexOrThrow("uploadState"))
                entity.briefUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("briefUploadState"))
                entity.rawUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("rawUploadState"))
                entity.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                // deviceTimeStamp and timeZone feed timestamp and appTimeZone.
                entity.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                entity.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                entity.appCreateTime = cursor.getString(cursor.getColumnIndexOrThrow("appCreateTime"))
                entity.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                entity.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                entity.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
                entity.smooth = cursor.getFloat(cursor.getColumnIndexOrThrow("smooth"))
                entity.smoothState = cursor.getInt(cursor.getColumnIndexOrThrow("smoothState"))
                entity.rawIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
                entity.glucoseIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
                entity.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                entity.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
                // The raw values are stored encrypted as text. The literal "null" becomes a null
                // field. Any other non-numeric text throws and stops the read at this row.
                val one = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawOne")))
                entity.rawOne = if (one == "null") null else one.toFloat()
                val two = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawTwo")))
                entity.rawTwo = if (two == "null") null else two.toFloat()
                val vc = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawVc")))
                entity.rawVc = if (vc == "null") null else vc.toFloat()
                entity.frontRecordId = cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
                entity.deviceStatus = cursor.getInt(cursor.getColumnIndexOrThrow("deviceStatus"))
                entity.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
                entity.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
                list.add(entity)
                cursor.moveToNext()
            }
        }

    } catch (e: Exception) {
        // a failed read returns the rows collected so far
    } finally {
        // Unlike queryNeedUploadCalHistory, a read error here is not logged. An empty or short
        // list gives no sign of it.
        cursor?.close()
    }
    return list
}
