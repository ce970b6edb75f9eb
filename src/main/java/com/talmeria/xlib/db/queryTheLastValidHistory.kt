package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

/**
 * Returns the row with the highest timeOffset for this sensor whose eventWarning is not "-1".
 * Returns null when there is no database, no such row, or any error; errors are only logged.
 */
suspend fun queryTheLastValidHistory(sensorId: String?): CGMHistoryEntity? {
    var cursor: Cursor? = null
    var data: CGMHistoryEntity? = null
    try {
        val db = DBManager.writableDatabase
        if (db != null) {
            cursor = db.query(
                "CGMHistoryEntity", null,
                "sensorId=? AND eventWarning!=?",
                arrayOf(sensorId, "-1"),
                null, null, "timeOffset desc", "1"
            )
        }
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val history = CGMHistoryEntity()
            data = history
            history.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
            history.quality = cursor.getInt(cursor.getColumnIndexOrThrow("quality"))
            history.briefUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("briefUploadState"))
            history.rawUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("rawUploadState"))
            history.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
            // Column names differ from field names here: deviceTimeStamp fills timestamp and
            // timeZone fills appTimeZone.
            history.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
            history.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
            history.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
            history.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
            history.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
            history.rawIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
            history.glucoseIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
            history.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
            history.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
            // The raw columns hold encrypted text. The literal "null" maps back to null, and any
            // other non-numeric text throws in toFloat and lands in the catch.
            var rawOne: String = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawOne")))
            history.rawOne = if (rawOne == "null") null else rawOne.toFloat()
            var rawTwo: String = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawTwo")))
            history.rawTwo = if (rawTwo == "null") null else rawTwo.toFloat()
            var rawVc: String = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawVc")))
            history.rawVc = if (rawVc == "null") null else rawVc.toFloat()
            history.frontRecordId = cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
            history.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
            history.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
        }
        // The finally block closes the cursor as well, which covers exits through the catch.
        cursor?.close()
    } catch (e: Exception) {
        LogUtil.eAiDEX("queryTheLastValidHistory err -> ${e.message}")
    } finally {
        if (cursor != null) {
            cursor.close()
        }
    }
    return data
}
