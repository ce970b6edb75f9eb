package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.EncryptUtils
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.toDate
import com.microtechmd.blecomm.parser.AidexXParser
import com.microtechmd.blecomm.parser.AidexXRawHistoryEntity

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * Every suspend entry point here moves the blocking SQLite work onto Dispatchers.IO. Callers must
 * not wrap these calls in another IO switch just to touch the database.
 */
object HistoryDAO {

    /**
     * All rows go in one transaction, so each insert does not commit on its own. It returns false,
     * and opens no transaction, when no writable database is available.
     */
    suspend fun insertCalHistoryList(list: List<CalibrateEntity?>): Boolean {
        return withContext(Dispatchers.IO) {
            var result = false
            var db: SQLiteDatabase? = null
            try {
                db = DBManager.getWritableDatabase()
                if (db != null) {
                    db!!.beginTransaction()
                    // insertCalHistory catches its own exceptions. A null entry or a failing row
                    // is logged and skipped, and the rest of the batch still commits.
                    for (calibrate in list) {
                        insertCalHistory(db, calibrate)
                    }
                    // The transaction is marked successful only after the loop ends. If anything
                    // throws before this, the finally block's endTransaction rolls back every row.
                    db!!.setTransactionSuccessful()
                    result = true
                }
            } catch (e: Exception) {
                LogUtil.dAiDEX("insertCalHistoryList err -> " + e.message + ", " + e.cause)
                e.printStackTrace()
            } finally {
                db?.endTransaction()
            }
            result
        }
    }

    /**
     * Errors are logged and swallowed, so the caller cannot tell whether this row was written.
     */
    private fun insertCalHistory(db: SQLiteDatabase? = DBManager.getWritableDatabase(), calibrate: CalibrateEntity?) {
        try {
            val values = ContentValues()
            values.put("uploadState", calibrate!!.uploadState)
            values.put("calibrationId", calibrate!!.calibrationId)
            values.put("deviceSn", calibrate!!.deviceSn)
            values.put("referenceGlucose",
                    calibrate!!.referenceGlucose)
            // cf and offset are stored as encrypted text of their string form. For example, a cf
            // of 1.5 is encrypted as the string "1.5", so readers must decrypt and parse the text.
            values.put("cf", aesEncrypt("" + calibrate!!.cf))
            values.put("sensorId", calibrate!!.sensorId)
            values.put("offset", aesEncrypt("" + calibrate!!.offset))
            values.put("isValid", calibrate!!.isValid)
            values.put("calIndex", calibrate!!.index)
            values.put("timeOffset", calibrate!!.timeOffset)
            values.put("appTime", calibrate!!.appTime)
            values.put("deviceTimeStamp", calibrate!!.timestamp)
            values.put("timeZone", calibrate!!.appTimeZone)
            values.put("dstOffset", calibrate!!.dstOffset)
            values.put("other", calibrate!!.other)
            values.put("data", calibrate!!.data)
            // With CONFLICT_REPLACE, SQLite deletes a conflicting row before inserting this one.
            // Columns left out of values take their defaults instead of keeping the old row's
            // values.
            db?.insertWithOnConflict("CalibrateEntity", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            LogUtil.dAiDEX("insertCalHistory err -> " + e.message)
        }
    }

    suspend fun insertCgmHistoryList(list: List<CGMHistoryEntity?>, nowOffsetTime: Float) =
            withContext(Dispatchers.IO) {
                return@withContext insertCgmHistoryListBlock(list, nowOffsetTime)
            }

    /**
     * Returns false when there is no database or when building or inserting the row throws.
     */
    private fun insertCgmHistory(db: SQLiteDatabase? = DBManager.getWritableDatabase(), cgm: CGMHistoryEntity?): Boolean {
        if (db == null) {
            return false
        }
        return try {
            val values = ContentValues()
            values.put("uploadState", cgm!!.uploadState)
            values.put("eventWarning", cgm!!.eventWarning)
            values.put("briefUploadState", cgm!!.briefUploadState)
            values.put("rawUploadState", cgm!!.rawUploadState)
            // deviceSn comes from the current default transmitter, not from the entity. It is null
            // when no default transmitter exists.
            val transmitter = TransmitterManager.instance().default
            val deviceSn = transmitter?.entity?.deviceSn
            values.put("deviceSn", deviceSn)
            values.put("sensorId", cgm!!.sensorId)
            values.put("quality", cgm!!.quality)
            values.put("appTime", cgm!!.appTime)
            values.put("deviceTimeStamp", cgm!!.timestamp)
            values.put("timeZone", cgm!!.appTimeZone)
            values.put("dstOffset", cgm!!.dstOffset)
            values.put("glucose", cgm!!.glucose)
            values.put("appCreateTime", cgm!!.appCreateTime)
            // smooth is written only when it is a real number. A null or NaN smooth leaves the
            // column at its default.
            if (cgm!!.smooth != null && !cgm!!.smooth!!.isNaN()) {
                values.put("smooth", cgm!!.smooth)
            }
            // ContentValues keeps the last put for a key. This overrides the entity's uploadState,
            // so every row inserted here is stored with uploadState 1.
            values.put("uploadState", 1)
            values.put("deviceStatus", cgm!!.deviceStatus)
            values.put("smoothState", cgm!!.smoothState)
            values.put("glucoseIsValid", cgm!!.glucoseIsValid)
            values.put("rawIsValid", cgm!!.rawIsValid)
            values.put("timeOffset", cgm!!.timeOffset)
            values.put("status", cgm!!.status)
            values.put("rawOne", aesEncrypt("" + cgm!!.rawOne))
            values.put("rawTwo", aesEncrypt("" + cgm!!.rawTwo))
            values.put("rawVc", aesEncrypt("" + cgm!!.rawVc))
            values.put("frontRecordId", cgm!!.frontRecordId)
            values.put("other", cgm!!.other)
            values.put("data", cgm!!.data)
            db.insertWithOnConflict("CGMHistoryEntity", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE)
            true
        } catch (e: Exception) {
            LogUtil.dAiDEX("insertCgmHistory err -> " + e.message + ", " + e.cause)
            false
        }
    }

    /**
     * 只更新平滑度及上传状态
     */
    private fun updateCgmHistory(db: SQLiteDatabase? = DBManager.getWritableDatabase(), cgm: CGMHistoryEntity?): Boolean {
        // Only smooth, uploadState and smoothState are changed. A missing or NaN smooth keeps the
        // stored value.
        if (db == null) {
            return false
        }
        try {

            val values = ContentValues()
            if (cgm!!.smooth != null && !cgm!!.smooth!!.isNaN()) {
                values.put("smooth", cgm!!.smooth)
            }
            values.put("uploadState", 1)
            values.put("smoothState", cgm!!.smoothState)

            val transmitter = TransmitterManager.instance().default
            if (transmitter != null) {
                // Rows are matched on the default transmitter's deviceSn together with the
                // entity's timeOffset and sensorId.
                db.update(
                        "CGMHistoryEntity",
                        values,
                        "deviceSn=? and timeOffset =? and sensorId =?",
                        arrayOf(transmitter.entity.deviceSn, cgm.timeOffset.toString(), cgm.sensorId)
                )
                // Returns true even when no row matched. It returns false only when there is no
                // database or no default transmitter, or when an exception is thrown.
                return true
            }
        } catch (e: Exception) {
            LogUtil.dAiDEX("updateCgmHistory err -> " + e.message + ", " + e.cause)
        }
        return false
    }

    private fun aesEncrypt(text: String): String {
        return AesUtil.encrypt(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * The input is Base64 text. The !! throws if decryption yields null.
     */
    private fun aesDecrypt(text: String?): String? {
        return String(
                AidexXParser.aesDecrypt(EncryptUtils.decodeBase64(text))!!, Charsets.UTF_8)
    }

    /**
     * 更新rawList 的数值，不更新其他值
     */
    suspend fun updateCgmRawHistoryList(rawList: List<AidexXRawHistoryEntity?>) =
            withContext(Dispatchers.IO) { return@withContext updateCgmRawHistoryListBlock(rawList) }

    /**
     * 时间范围查询
     */
    suspend fun queryHistoryByTimeRange(
            sn: String? = TransmitterManager.instance().default?.entity?.deviceSn,
            start: Date,
            end: Date) = withContext(Dispatchers.IO) {
        // The default sn is read from the default transmitter at call time and is null when none
        // is set.
        return@withContext queryHistoryByTimeRangeBlock(sn, start, end)
    }

    /**
     * 时间范围查询
     */
    suspend fun queryEngineeringData(
            sn: String? = null,
            start: Date,
            end: Date) = withContext(Dispatchers.IO) {
        return@withContext queryEngineeringDataBlock(sn, start, end)
    }

    suspend fun queryHistoryBySn(
            sn: String? = null,
            startTimeStr: String,
            delayUploadTime: Int
    ) = withContext(Dispatchers.IO) { return@withContext queryHistoryBySnBlock(sn, startTimeStr) }

    /**
     * 时间范围查询, 返回顺序为倒叙(time从大到小)
     */
    suspend fun queryHistoryBySnDesc(
            sn: String? = null,
            startTimeStr: String,
            delayUploadTime: Int
    ) = withContext(Dispatchers.IO) {
        return@withContext queryHistoryBySnDescBlock(sn, startTimeStr, delayUploadTime)
    }

    /**
     * This runs on the caller's thread, unlike the suspend queries. It returns (null, null) when
     * the device has no rows or a query fails.
     */
    fun queryGlucoseDateRange(sn: String): Pair<Date?, Date?> {
        var startTime: Date? = null
        var endTime: Date? = null
        var cursor: Cursor? = null
        var cursor2: Cursor? = null
        try {

            LogUtil.dAiDEX("queryGlucoseDateRange start")

            val db = DBManager.getWritableDatabase()

            // The earliest and latest appTime come from two single-row queries, ascending and
            // descending with limit 1.
            cursor2 = db?.rawQuery(
                    "SELECT appTime FROM CGMHistoryEntity " +
                            "where deviceSn = ? order by appTime limit 1",
                    arrayOf(sn)
            )

            if (cursor2 != null && cursor2.count > 0) {
                cursor2.moveToFirst()
                val timeIndex =
                        cursor2.getColumnIndexOrThrow("appTime")
                val timeStr = cursor2.getString(timeIndex)
                startTime = toDate(timeStr!!)
            }

            cursor = db?.rawQuery(
                    "SELECT appTime FROM CGMHistoryEntity " +
                            "where deviceSn = ? order by appTime desc limit 1",
                    arrayOf(sn)
            )

            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                val timeIndex =
                        cursor.getColumnIndexOrThrow("appTime")
                val timeStr = cursor.getString(timeIndex)
                endTime = toDate(timeStr)
            }

            LogUtil.dAiDEX("queryGlucoseDateRange range:$startTime(${startTime?.time}) ~ $endTime(${endTime?.time})")
        } catch (e: Exception) {
            LogUtil.dAiDEX("queryGlucoseDateRange err : ${e.message}, ${e.cause}")
        } finally {
            // Both cursors are closed here, even when the second query was never reached.
            cursor?.close()
            cursor2?.close()
        }
        return Pair(startTime, endTime)
    }

    suspend fun queryErrorById(calibrationId: String, state: Int = 0) = withContext(Dispatchers.IO) {
        return@withContext queryErrorByIdBlock(calibrationId, state)
    }

    suspend fun queryErrorTimeOffsetById(calibrationId: String, state: Int = 0) = withContext(Dispatchers.IO
    ) { return@withContext queryErrorTimeOffsetByIdBlock(calibrationId, state) }

    suspend fun queryTheLastBrief(sn: String) = withContext(Dispatchers.IO) {
        return@withContext queryTheLastBriefBlock(sn)
    }

    suspend fun queryTheLastValidHistory(sn: String) = withContext(Dispatchers.IO) {
        return@withContext queryTheLastValidHistoryBlock(sn)
    }

    suspend fun queryFirstHistoryWithoutRaw(sn: String) = withContext(Dispatchers.IO
    ) { return@withContext queryFirstHistoryWithoutRawBlock(sn) }

    suspend fun queryLastCal(sn: String) = withContext(Dispatchers.IO) {
        return@withContext queryLastCalBlock(sn)
    }

    /**
     * 时间范围查询
     */
    suspend fun queryCalHistoryByTimeRange(
            sn: String? = null,
            start: Date,
            end: Date) = withContext(Dispatchers.IO) {
        return@withContext queryCalHistoryByTimeRangeBlock(sn, start, end)
    }

    suspend fun updateCgmUploadStates(historyList: List<CGMHistoryEntity?>, notUploadList: JSONArray) =
            withContext(Dispatchers.IO
            ) { return@withContext updateCgmUploadStatesBlock(historyList, notUploadList) }

    suspend fun updateCgmUpdateStates(historyList: List<CGMHistoryEntity?>) =
            withContext(Dispatchers.IO) {
                return@withContext updateCgmUpdateStatesBlock(historyList)
            }

    suspend fun queryNeedUploadCgmHistory() = withContext(Dispatchers.IO) {
        return@withContext queryNeedUploadCgmHistoryBlock()
    }

    suspend fun queryNeedUpdateCgmHistory() = withContext(Dispatchers.IO) {
        return@withContext queryNeedUpdateCgmHistoryBlock()

    }

    suspend fun queryNeedUploadCalHistory() = withContext(Dispatchers.IO) {
        return@withContext queryNeedUploadCalHistoryBlock()
    }

    suspend fun updateCalUploadStates(historyList: List<CalibrateEntity?>) = withContext(Dispatchers.IO) {
        return@withContext updateCalUploadStatesBlock(historyList)
    }
}
