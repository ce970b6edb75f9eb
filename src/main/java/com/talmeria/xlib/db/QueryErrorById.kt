package com.talmeria.xlib.db

import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil

/**
 * Returns rows for sensorId with status 2 and timeOffset strictly above startIndex, ascending by
 * timeOffset. sensorId is bound as a parameter, and startIndex is an Int, so it is inserted as
 * digits. There is no catch here, so any exception reaches the caller.
 */
suspend fun queryErrorById(sensorId: String, startIndex: Int): List<CGMHistoryEntity> {
    val db = DBManager.getWritableDatabase()
    val query = db?.rawQuery(
        "SELECT * FROM CGMHistoryEntity WHERE sensorId= ? and "
                + "status" + " = 2 and " + "timeOffset" + " > " + startIndex + " order by " + "timeOffset",
        arrayOf(sensorId)
    )

    val records = arrayListOf<CGMHistoryEntity>()
    query?.let {
        if (it.count > 0) {
            it.moveToFirst()
            val count = it.count
            // moveToNext must stay last so each of the count rows is read once.
            for (i in 0 until count) {
                val record = CGMHistoryEntity()
                record.idx = it.getLong(it.getColumnIndexOrThrow("idx"))
                record.briefUploadState =
                    it.getInt(it.getColumnIndexOrThrow("briefUploadState"))
                record.rawUploadState =
                    it.getInt(it.getColumnIndexOrThrow("rawUploadState"))
                record.quality =
                    it.getInt(it.getColumnIndexOrThrow("quality"))
                record.deviceSn =
                    it.getString(it.getColumnIndexOrThrow("deviceSn"))
                record.timestamp =
                    it.getLong(it.getColumnIndexOrThrow("deviceTimeStamp"))
                record.appTime =
                    it.getString(it.getColumnIndexOrThrow("appTime"))
                record.appTimeZone =
                    it.getString(it.getColumnIndexOrThrow("timeZone"))
                record.dstOffset =
                    it.getString(it.getColumnIndexOrThrow("dstOffset"))
                record.glucose =
                    it.getInt(it.getColumnIndexOrThrow("glucose"))
                record.rawIsValid =
                    it.getInt(it.getColumnIndexOrThrow("rawIsValid"))
                record.glucoseIsValid =
                    it.getInt(it.getColumnIndexOrThrow("glucoseIsValid"))
                record.status = it.getInt(it.getColumnIndexOrThrow("status"))
                record.timeOffset =
                    it.getInt(it.getColumnIndexOrThrow("timeOffset"))
                // Decrypted "null" marks a missing raw value and becomes null. Other text must
                // parse as a Float, or toFloat throws.
                val decryptedStringOne = AesUtil.decrypt(
                    it.getString(it.getColumnIndexOrThrow("rawOne"))
                )
                record.rawOne =
                    if (decryptedStringOne == "null") null else decryptedStringOne.toFloat()

                val decryptedStringTwo = AesUtil.decrypt(
                    it.getString(it.getColumnIndexOrThrow("rawTwo"))
                )
                record.rawTwo =
                    if (decryptedStringTwo == "null") null else decryptedStringTwo.toFloat()

                val decryptedStringVc = AesUtil.decrypt(
                    it.getString(it.getColumnIndexOrThrow("rawVc"))
                )
                record.rawVc =
                    if (decryptedStringVc == "null") null else decryptedStringVc.toFloat()

                record.frontRecordId =
                    it.getString(it.getColumnIndexOrThrow("frontRecordId"))

                // other and data are copied as stored, without decryption.
                record.other = it.getString(it.getColumnIndexOrThrow("other"))
                record.data = it.getString(it.getColumnIndexOrThrow("data"))
                records.add(record)
                it.moveToNext()
            }
        }
    }
    query?.close()
    return records
}
