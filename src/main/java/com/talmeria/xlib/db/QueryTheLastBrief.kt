package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

/**
 * Returns the row for sensorId with the largest timeOffset. Returns null when no row matches or
 * the database is null. Rows that share the top timeOffset come back in no set order.
 */
internal fun queryTheLastBrief(sensorId: String): CGMHistoryEntity? {
    var entity: CGMHistoryEntity? = null
    var cursor: Cursor? = null
    try {
        val database = DBManager.writableDatabase
        cursor = database?.query(
            "CGMHistoryEntity", null, "sensorId=?",
            arrayOf(sensorId), null, null, "timeOffset desc", "1"
        )

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            entity = CGMHistoryEntity()
            // Only these columns are copied. sensorId, uploadState, eventWarning, smooth,
            // smoothState, appCreateTime and deviceStatus keep the values of a new
            // CGMHistoryEntity.
            entity.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
            entity.quality = cursor.getInt(cursor.getColumnIndexOrThrow("quality"))
            entity.briefUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("briefUploadState"))
            entity.rawUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("rawUploadState"))
            entity.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
            entity.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
            entity.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
            entity.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
            entity.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
            entity.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
            entity.rawIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
            entity.glucoseIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
            entity.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
            entity.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
            // After decryption, the text "null" maps to a null value. Other non-numeric text
            // throws, so every field after it stays unset.
            val one = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawOne")))
            entity.rawOne = if (one == "null") null else one.toFloat()
            val two = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawTwo")))
            entity.rawTwo = if (two == "null") null else two.toFloat()
            val vc = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawVc")))
            entity.rawVc = if (vc == "null") null else vc.toFloat()
            entity.frontRecordId = cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
            entity.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
            entity.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
        }
    } catch (e: Exception) {
        // a read error still returns the partly filled entity
        LogUtil.eAiDEX("queryTheLastBrief err -> ${e.message}")
    } finally {
        // The cursor is closed whether or not reading throws.
        cursor?.close()
    }
    return entity
}
