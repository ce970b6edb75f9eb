package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

/**
 * 查询指定sensorId下没有raw值的第一组数据（按timeOffset排序）。
 * 读取字段中途出错时，返回已读取的部分数据。
 *
 * @return 没有数据时返回null
 */
internal fun queryFirstHistoryWithoutRaw(sensorId: String): CGMHistoryEntity? {

    // Stays null when no row matches or the database is unavailable.
    var cgmHistoryEntity: CGMHistoryEntity? = null
    var cursor: Cursor? = null
    try {
        // LIMIT 1 with ascending timeOffset picks the earliest row of this sensorId whose
        // rawIsValid is NULL.
        cursor = DBManager.writableDatabase
            ?.query(
                "CGMHistoryEntity", null, "sensorId=? and rawIsValid is NULL", arrayOf(sensorId), null, null,
                "timeOffset", "1"
            )
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val entity = CGMHistoryEntity()
            // The entity is published before its fields are read, so if a later read, decrypt or
            // toFloat throws, the catch returns this partly filled entity.
            cgmHistoryEntity = entity
            entity.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
            entity.quality = cursor.getInt(cursor.getColumnIndexOrThrow("quality"))
            entity.briefUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("briefUploadState"))
            entity.rawUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("rawUploadState"))
            entity.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
            entity.timestamp =
                cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
            entity.appTime =
                cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
            entity.appTimeZone =
                cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
            entity.dstOffset =
                cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
            entity.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
            // The query only matches rows where this column is NULL, so the value here is always
            // read from a NULL column.
            entity.rawIsValid =
                cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
            entity.glucoseIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
            entity.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
            entity.timeOffset =
                cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))

            var rawOne = AesUtil.decrypt(
                cursor.getString(cursor.getColumnIndexOrThrow("rawOne"))
            )
            // Decrypted text "null" maps to null. Any other non-numeric text throws, which leaves
            // this field and all later fields unset.
            entity.rawOne = if (rawOne == "null") null else rawOne.toFloat()

            var rawTwo = AesUtil.decrypt(
                cursor.getString(cursor.getColumnIndexOrThrow("rawTwo"))
            )
            entity.rawTwo = if (rawTwo == "null") null else rawTwo.toFloat()

            var rawVc = AesUtil.decrypt(
                cursor.getString(cursor.getColumnIndexOrThrow("rawVc"))
            )
            entity.rawVc = if (rawVc == "null") null else rawVc.toFloat()
            entity.frontRecordId = cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
            entity.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
            entity.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
        }
    } catch (e: Exception) {
        // Errors are only logged. The caller gets null or a partial entity and cannot tell which
        // case happened.
        LogUtil.eAiDEX("queryFirstHistoryWithoutRaw err -> ${e.message}")
    } finally {
        cursor?.close()
    }

    return cgmHistoryEntity
}
