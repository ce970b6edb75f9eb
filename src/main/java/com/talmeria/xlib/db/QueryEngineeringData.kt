package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.EngineeringDataEntity
import com.talmeria.xlib.service.AesUtil
import org.json.JSONObject
import java.util.Date

/**
 * Returns one EngineeringDataEntity per CGMHistoryEntity row whose deviceTimeStamp lies within
 * beginDate..endDate, both ends inclusive, compared as epoch milliseconds. A null database or no
 * matching rows gives an empty list.
 */
suspend fun queryEngineeringData(
    deviceSn: String?,
    beginDate: Date,
    endDate: Date
): List<EngineeringDataEntity> {
    val engineeringDataArray = arrayListOf<EngineeringDataEntity>()

    var query: Cursor? = null
    try {
        val db = DBManager.getWritableDatabase()
        // Without a device serial number only the time range is used as a filter
        query = if (!deviceSn.isNullOrEmpty()) {
            // Filtered rows come back sorted by timeOffset ascending.
            db?.query(
                "CGMHistoryEntity", null,
                "deviceTimeStamp >= ? and deviceTimeStamp <= ? and deviceSn = ? ",
                arrayOf(beginDate.time.toString(), endDate.time.toString(), deviceSn),
                null, null, "timeOffset", null
            )
        } else {
            db?.rawQuery(
                "SELECT * FROM CGMHistoryEntity WHERE deviceTimeStamp >= ${beginDate.time} and deviceTimeStamp  <= ${endDate.time}",
                null
            )
        }
        query?.let {
            if (it.count > 0) {
                // The loop reads exactly count rows. moveToNext stays last in the body so each row
                // is read once.
                it.moveToFirst()
                val count = it.count
                for (i in 0 until count) {
                    val data = EngineeringDataEntity()
                    data.timestamp =
                        it.getLong(it.getColumnIndexOrThrow("deviceTimeStamp"))
                    data.dstOffset =
                        it.getString(it.getColumnIndexOrThrow("dstOffset"))
                    // The column is named timeZone, while the field is appTimeZone.
                    data.appTimeZone =
                        it.getString(it.getColumnIndexOrThrow("timeZone"))
                    data.appTime =
                        it.getString(it.getColumnIndexOrThrow("appTime"))

                    data.sensorId =
                        it.getString(it.getColumnIndexOrThrow("sensorId"))
                    data.deviceSn =
                        it.getString(it.getColumnIndexOrThrow("deviceSn"))
                    data.frontRecordId =
                        it.getString(it.getColumnIndexOrThrow("frontRecordId"))

                    val engineeringDataJS = JSONObject()
                    engineeringDataJS.put(
                        "timeOffset",
                        it.getInt(it.getColumnIndexOrThrow("timeOffset"))
                    )
                    engineeringDataJS.put(
                        "glucose",
                        it.getInt(it.getColumnIndexOrThrow("glucose"))
                    )
                    engineeringDataJS.put(
                        "status",
                        it.getInt(it.getColumnIndexOrThrow("status"))
                    )
                    engineeringDataJS.put(
                        "quality",
                        it.getInt(it.getColumnIndexOrThrow("quality"))
                    )
                    engineeringDataJS.put(
                        "glucoseIsValid",
                        it.getInt(it.getColumnIndexOrThrow("glucoseIsValid"))
                    )
                    // Raw values are stored encrypted. Decrypted text "null" marks a missing
                    // value. Anything else must parse as a Float, or toFloat throws and the catch
                    // ends the loop, returning only the rows already added.
                    val decryptedString = AesUtil.decrypt(
                        it.getString(it.getColumnIndexOrThrow("rawOne"))
                    )
                    // JSONObject.put with a null value removes the key, so a missing reading
                    // leaves rawOne out of the JSON instead of writing JSON null.
                    engineeringDataJS.put(
                        "rawOne",
                        if (decryptedString == "null") null else decryptedString.toFloat()
                    )

                    val decryptedStringTwo = AesUtil.decrypt(
                        it.getString(it.getColumnIndexOrThrow("rawTwo"))
                    )
                    engineeringDataJS.put(
                        "rawTwo",
                        if (decryptedStringTwo == "null") null else decryptedStringTwo.toFloat()
                    )
                    val decryptedStringVc = AesUtil.decrypt(
                        it.getString(it.getColumnIndexOrThrow("rawVc"))
                    )
                    engineeringDataJS.put(
                        "rawVc",
                        if (decryptedStringVc == "null") null else decryptedStringVc.toFloat()
                    )

                    engineeringDataJS.put(
                        "rawIsValid",
                        it.getInt(it.getColumnIndexOrThrow("rawIsValid"))
                    )
                    engineeringDataJS.put(
                        "appTime",
                        it.getString(it.getColumnIndexOrThrow("appTime"))
                    )
                    engineeringDataJS.put(
                        "appTimeZone",
                        it.getString(it.getColumnIndexOrThrow("timeZone"))
                    )
                    engineeringDataJS.put(
                        "eventWarning",
                        it.getInt(it.getColumnIndexOrThrow("eventWarning"))
                    )
                    engineeringDataJS.put(
                        "frontRecordId",
                        it.getString(it.getColumnIndexOrThrow("frontRecordId"))
                    )
                    engineeringDataJS.put(
                        "deviceStatus",
                        it.getInt(it.getColumnIndexOrThrow("deviceStatus"))
                    )
                    engineeringDataJS.put(
                        "appCreateTime",
                        it.getString(it.getColumnIndexOrThrow("appCreateTime"))
                    )
                    engineeringDataJS.put(
                        "dstOffset",
                        it.getString(it.getColumnIndexOrThrow("dstOffset"))
                    )
                    engineeringDataJS.put(
                        "sensorId",
                        it.getString(it.getColumnIndexOrThrow("sensorId"))
                    )
                    // The per-row JSON is serialized and encrypted as a whole, so data holds
                    // ciphertext while the plain fields set above stay readable beside it.
                    data.data = AesUtil.encrypt(engineeringDataJS.toString().toByteArray())

                    engineeringDataArray.add(data)
                    it.moveToNext()
                }
            }
        }
    } catch (e: Exception) {
    } finally {
        query?.close()
    }
    return engineeringDataArray
}
