package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.util.LogUtil

/**
 * Returns the calibration with the highest timeOffset for the sensor. Returns null when no row
 * matches, the database is unavailable or reading fails.
 */
internal suspend fun queryLastCal(sensorId: String?): CalibrateEntity? {
    var cursor: Cursor? = null
    var res: CalibrateEntity? = null
    try {
        val database = DBManager.writableDatabase
        // The limit of one row means only the newest calibration is read. Rows tied on timeOffset
        // leave the choice to SQLite.
        cursor = database?.query("CalibrateEntity", null, "sensorId=?", arrayOf(sensorId), null, null, "timeOffset desc", "1")
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            res = CalibrateEntity()
            res.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
            res.calibrationId = cursor.getString(cursor.getColumnIndexOrThrow("calibrationId"))
            res.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))

            res.referenceGlucose = cursor.getInt(cursor.getColumnIndexOrThrow("referenceGlucose"))
            res.cf = cursor.getFloat(cursor.getColumnIndexOrThrow("cf"))
            res.offset = cursor.getFloat(cursor.getColumnIndexOrThrow("offset"))
            res.valid = cursor.getInt(cursor.getColumnIndexOrThrow("isValid"))
            res.index = cursor.getInt(cursor.getColumnIndexOrThrow("calIndex"))
            res.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
            res.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
            res.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
            res.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
            res.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
            res.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
            res.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
        }
    }catch (e:Exception){
        LogUtil.eAiDEX("queryLastCal err -> ${e.message}")
    }finally {
        cursor?.close()
    }

    return res
}
