package com.talmeria.xlib.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.util.LogUtil

import java.util.Date

/**
 * Both bounds are inclusive epoch milliseconds compared against deviceTimeStamp. A null or empty
 * deviceSn returns rows for every device.
 */
private fun queryCalHistoryByTimeRange(deviceSn:String?, beginDate: Date, endDate: Date): List<CalibrateEntity> {
    //校准数据列表
    val calibrationDataEntityList: MutableList<CalibrateEntity> = mutableListOf()
    var cursor: Cursor? = null
    try {
        val db: SQLiteDatabase? = DBManager.getWritableDatabase()
        if (deviceSn.isNullOrEmpty()) {
            // With no database, the cursor stays null and an empty list is returned.
            cursor = if (db != null) {
                val sql: String = ("SELECT * FROM CalibrateEntity"
                        + " WHERE "
                        + "deviceTimeStamp"
                        + " >= "
                        + beginDate.time
                        + " and  " + "deviceTimeStamp" + "  <= "
                        + endDate.time
                        )
                db.rawQuery(sql, null)
            } else {
                null
            }
        } else {
            cursor = if (db != null) {
                // Only deviceSn is bound as an argument. The time bounds are Long values
                // concatenated into the SQL.
                val sql: String = ("SELECT * FROM CalibrateEntity"
                        + " WHERE "
                        + "deviceTimeStamp"
                        + " >= "
                        + beginDate.time
                        + " and  " + "deviceTimeStamp" + "  <= "
                        + endDate.time
                        + " and " + "deviceSn" + " = ?")
                db.rawQuery(sql, arrayOf(deviceSn))
            } else {
                null
            }
        }

        if (cursor != null && cursor.count > 0) {
            // Walks exactly count rows, moving to the next row after each one is read.
            cursor.moveToFirst()
            for (i in 0 until (cursor.count)) {
                val calibrate = CalibrateEntity()
                // getColumnIndexOrThrow throws if a column is missing. The catch then logs the
                // error and returns only the rows read before that point.
                calibrate.setIdx(cursor.getLong(cursor.getColumnIndexOrThrow("idx")))
                calibrate.setCalibrationId(
                    cursor.getString(cursor.getColumnIndexOrThrow("calibrationId"))
                )
                calibrate.setDeviceSn(cursor.getString(cursor.getColumnIndexOrThrow("deviceSn")))
                calibrate.setSensorId(
                    cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                )
                calibrate.setReferenceGlucose(
                    cursor.getInt(
                        cursor.getColumnIndexOrThrow(
                            "referenceGlucose"
                        )
                    )
                )
                calibrate.setValid(cursor.getInt(cursor.getColumnIndexOrThrow("isValid")))
                calibrate.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow("calIndex")))
                calibrate.setTimeOffset(
                    cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
                )
                calibrate.setTimestamp(
                    cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                            "deviceTimeStamp"
                        )
                    )
                )
                calibrate.setAppTime(
                    cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                )
                calibrate.setAppTimeZone(
                    cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                )
                calibrate.setDstOffset(cursor.getString(cursor.getColumnIndexOrThrow("dstOffset")))
                calibrate.setOther(cursor.getString(cursor.getColumnIndexOrThrow("other")))
                calibrate.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")))
                calibrationDataEntityList.add(calibrate)
                cursor.moveToNext()
            }
        }
    } catch (e: Exception) {
        LogUtil.eAiDEX(e.message.toString())
    } finally {
        // Closed on every path, including after an exception.
        if (cursor != null) {
            cursor.close()
        }
    }
    return calibrationDataEntityList
}
