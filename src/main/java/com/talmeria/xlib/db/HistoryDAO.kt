package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.microtechmd.blecomm.parser.AidexXParser
import com.microtechmd.blecomm.parser.AidexXRawHistoryEntity
import com.talmeria.retro.SmoothGlucose
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.entity.CGMDataEntity
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.entity.EngineeringDataEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.EncryptUtils
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.toDate
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton with no fields; each method fetches DBManager.writableDatabase itself, so callers make
 * no open or close calls and every transaction begins and ends inside one method.
 */
object HistoryDAO {

    /**
     * Writes all calibration records in one transaction and returns true once it is marked
     * successful, or false when there is no database or a step outside the per-row writes throws.
     */
    suspend fun insertCalHistoryList(list: List<CalibrateEntity?>): Boolean {
        return withContext(Dispatchers.IO) {
            var result = false
            var db: SQLiteDatabase? = null
            try {
                db = DBManager.writableDatabase
                if (db != null) {
                    // Batching the inserts in one transaction commits them together;
                    // endTransaction in finally commits when setTransactionSuccessful was reached
                    // and rolls back otherwise.
                    db!!.beginTransaction()
                    for (calibrate in list) {
                        // insertCalHistory catches its own exceptions, so a bad entry, such as a
                        // null element hitting the !! inside it, is logged and skipped while the
                        // other rows still commit and the result stays true.
                        insertCalHistory(db, calibrate)
                    }
                    db!!.setTransactionSuccessful()
                    result = true
                }
            } catch (e: Exception) {
                LogUtil.dAiDEX("insertCalHistoryList err -> " + e.message + ", " + e.cause)
                e.printStackTrace()
            } finally {
                // Skipped by the safe call when no database was obtained, since beginTransaction
                // never ran in that case.
                db?.endTransaction()
            }
            result
        }
    }

    /**
     * Maps one calibration entity onto the CalibrateEntity columns; the default argument fetches
     * the writable database when no handle is passed, and any exception, including one from a null
     * entity, is logged and swallowed.
     */
    private fun insertCalHistory(db: SQLiteDatabase? = DBManager.writableDatabase, calibrate: CalibrateEntity?) {
        try {
            val values = ContentValues()
            values.put("uploadState", calibrate!!.uploadState)
            values.put("calibrationId", calibrate!!.calibrationId)
            values.put("deviceSn", calibrate!!.deviceSn)
            values.put("referenceGlucose",
                    calibrate!!.referenceGlucose)
            // cf and offset are turned into text by string concatenation and then encrypted;
            // queryNeedUploadCalHistoryBlock decrypts that text and parses it back to Float.
            values.put("cf", aesEncrypt("" + calibrate!!.cf))
            values.put("sensorId", calibrate!!.sensorId)
            values.put("offset", aesEncrypt("" + calibrate!!.offset))
            values.put("isValid", calibrate!!.isValid)
            // The entity's index field goes into the calIndex column, which
            // updateCalUploadStatesBlock later matches together with sensorId.
            values.put("calIndex", calibrate!!.index)
            values.put("timeOffset", calibrate!!.timeOffset)
            values.put("appTime", calibrate!!.appTime)
            values.put("deviceTimeStamp", calibrate!!.timestamp)
            values.put("timeZone", calibrate!!.appTimeZone)
            values.put("dstOffset", calibrate!!.dstOffset)
            values.put("other", calibrate!!.other)
            values.put("data", calibrate!!.data)
            // With CONFLICT_REPLACE, a row that breaks a unique or primary key constraint of the
            // table replaces the old row instead of failing; a null db makes this a no-op.
            db?.insertWithOnConflict("CalibrateEntity", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            LogUtil.dAiDEX("insertCalHistory err -> " + e.message)
        }
    }

    /**
     * Runs the insert on Dispatchers.IO after dropping null entries; an empty remaining list gives
     * false, because list.first() in the Block throws and the exception is caught there.
     */
    suspend fun insertCgmHistoryList(list: List<CGMHistoryEntity?>, trends: Float) =
            withContext(Dispatchers.IO) {
                return@withContext insertCgmHistoryListBlock(list.filterNotNull(), trends)
            }

    /**
     * Builds and inserts one CGM row inside the caller's transaction; returns false for a null db
     * or when building the values throws, for example on a null entity.
     */
    private fun insertCgmHistory(db: SQLiteDatabase? = DBManager.writableDatabase, cgm: CGMHistoryEntity?): Boolean {
        if (db == null) {
            return false
        }
        return try {
            val values = ContentValues()
            values.put("uploadState", cgm!!.uploadState)
            values.put("eventWarning", cgm!!.eventWarning)
            values.put("briefUploadState", cgm!!.briefUploadState)
            values.put("rawUploadState", cgm!!.rawUploadState)
            // deviceSn comes from the current default transmitter, not from the entity, so the row
            // is tagged with whichever device is default at insert time, or with null when there
            // is none.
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
            // smooth is put only when it is a real number; when left out, the new row holds the
            // column default, even when REPLACE removed an older row that had a value.
            if (cgm!!.smooth != null && !cgm!!.smooth!!.isNaN()) {
                values.put("smooth", cgm!!.smooth)
            }
            // This second put of uploadState replaces the entity value put above, so every
            // inserted row starts at uploadState 1.
            values.put("uploadState", 1)
            values.put("deviceStatus", cgm!!.deviceStatus)
            values.put("smoothState", cgm!!.smoothState)
            values.put("glucoseIsValid", cgm!!.glucoseIsValid)
            values.put("rawIsValid", cgm!!.rawIsValid)
            values.put("timeOffset", cgm!!.timeOffset)
            values.put("status", cgm!!.status)
            // The three raw readings are stored encrypted as text; "" + value gives the text
            // "null" for a null reading, which the read paths map back to null.
            values.put("rawOne", aesEncrypt("" + cgm!!.rawOne))
            values.put("rawTwo", aesEncrypt("" + cgm!!.rawTwo))
            values.put("rawVc", aesEncrypt("" + cgm!!.rawVc))
            values.put("frontRecordId", cgm!!.frontRecordId)
            values.put("other", cgm!!.other)
            values.put("data", cgm!!.data)
            // Once the insert call returns, the result is true; the batch caller treats false as
            // fatal and rolls back the whole batch.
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
    private fun updateCgmHistory(db: SQLiteDatabase? = DBManager.writableDatabase, cgm: CGMHistoryEntity?): Boolean {
        // Updates only smooth, smoothState and uploadState on an existing row, matched by the
        // default transmitter's deviceSn plus the entity's timeOffset and sensorId; returns false
        // when db or the default transmitter is null or an exception is thrown.
        if (db == null) {
            return false
        }
        try {

            val values = ContentValues()
            if (cgm!!.smooth != null && !cgm!!.smooth!!.isNaN()) {
                values.put("smooth", cgm!!.smooth)
            }
            // Setting uploadState back to 1 makes the row match queryNeedUpdateCgmHistoryBlock
            // again once its brief and raw states are 2, so a revised smooth value can be sent
            // again.
            values.put("uploadState", 1)
            values.put("smoothState", cgm!!.smoothState)

            val transmitter = TransmitterManager.instance().default
            if (transmitter != null) {
                // The count of changed rows is not checked, so true is returned even when no row
                // matched the three keys.
                db.update(
                        "CGMHistoryEntity",
                        values,
                        "deviceSn=? and timeOffset =? and sensorId =?",
                        arrayOf(transmitter.entity.deviceSn, cgm.timeOffset.toString(), cgm.sensorId)
                )
                return true
            }
        } catch (e: Exception) {
            LogUtil.dAiDEX("updateCgmHistory err -> " + e.message + ", " + e.cause)
        }
        return false
    }

    /**
     * Encodes the text as UTF-8 and returns AesUtil's string output; every encrypted column
     * written by this object goes through here, and the read paths reverse it with
     * AesUtil.decrypt.
     */
    private fun aesEncrypt(text: String): String {
        return AesUtil.encrypt(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Base64-decodes the text, decrypts it with the parser library's routine and reads the bytes
     * as UTF-8; the !! throws when that routine returns null.
     */
    private fun aesDecrypt(text: String?): String? {
        return String(
                AidexXParser.aesDecrypt(EncryptUtils.decodeBase64(text))!!, Charsets.UTF_8)
    }

    /**
     * 更新rawList 的数值，不更新其他值
     */
    suspend fun updateCgmRawHistoryList(rawList: List<AidexXRawHistoryEntity?>) =
            withContext(Dispatchers.IO) { return@withContext updateCgmRawHistoryListBlock(rawList.filterNotNull().toMutableList()) }

    /**
     * 时间范围查询
     */
    suspend fun queryHistoryByTimeRange(
            sn: String? = TransmitterManager.instance().default?.entity?.deviceSn,
            start: Date,
            end: Date) = withContext(Dispatchers.IO) {
        // Runs the time range query on Dispatchers.IO; the serial defaults to the default
        // transmitter's, and a null or empty serial drops the serial filter.
        return@withContext queryHistoryByTimeRangeBlock(sn, start, end)
    }

    /**
     * 时间范围查询
     */
    suspend fun queryEngineeringData(
            sn: String? = null,
            start: Date,
            end: Date) = withContext(Dispatchers.IO) {
        // Same time range lookup, but returns engineering records whose readings are packed into
        // an encrypted JSON string; the serial defaults to null, which drops the serial filter.
        return@withContext queryEngineeringDataBlock(sn, start, end)
    }

    /**
     * Returns every glucose value for the serial and sensor, ascending by timeOffset, read on
     * Dispatchers.IO.
     */
    suspend fun queryHistoryBySn(
            sn: String,
            sensorId: String
    ) = withContext(Dispatchers.IO) { return@withContext queryHistoryBySnBlock(sn, sensorId) }

    /**
     * 时间范围查询, 返回顺序为倒叙(time从大到小)
     */
    suspend fun queryHistoryBySnDesc(
            sn: String,
            sensorId: String,
            length: Int
    ) = withContext(Dispatchers.IO) {
        // Returns the newest length glucose values put back into ascending timeOffset order, with
        // NaN wherever status is not 0.
        return@withContext queryHistoryBySnDescBlock(sn, sensorId, length)
    }

    /**
     * Returns the earliest and latest appTime stored for a serial, using two single-row queries;
     * it is not a suspend function, so it runs on the calling thread.
     */
    fun queryGlucoseDateRange(sn: String): Pair<Date?, Date?> {
        var startTime: Date? = null
        var endTime: Date? = null
        var cursor: Cursor? = null
        var startCursor: Cursor? = null
        try {

            LogUtil.dAiDEX("queryGlucoseDateRange start")

            // The writable handle also serves reads; a null handle leaves both cursors null and
            // the result Pair(null, null).
            val db = DBManager.writableDatabase

            // Ordering by appTime compares the stored strings, so first and last follow the text
            // order of that column.
            startCursor = db?.rawQuery(
                    "SELECT appTime FROM CGMHistoryEntity " +
                            "where deviceSn = ? order by appTime limit 1",
                    arrayOf(sn)
            )

            if (startCursor != null && startCursor.count > 0) {
                startCursor.moveToFirst()
                val timeIndex =
                        startCursor.getColumnIndexOrThrow("appTime")
                val timeStr = startCursor.getString(timeIndex)
                // Each bound is set only when its query returns a row, so a serial with no rows
                // gives Pair(null, null); an exception after the first query keeps startTime and
                // leaves endTime null.
                startTime = timeStr!!.toDate()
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
                endTime = timeStr.toDate()
            }

            LogUtil.dAiDEX("queryGlucoseDateRange range:$startTime(${startTime?.time}) ~ $endTime(${endTime?.time})")
        } catch (e: Exception) {
            LogUtil.dAiDEX("queryGlucoseDateRange err : ${e.message}, ${e.cause}")
        } finally {
            // Both cursors are closed here on every path; either may be null when the database was
            // missing or a query threw.
            cursor?.close()
            startCursor?.close()
        }
        return Pair(startTime, endTime)
    }

    /**
     * calibrationId is matched against the sensorId column and state is the exclusive lower bound
     * on timeOffset; rows with status 2 come back in timeOffset order.
     */
    suspend fun queryErrorById(calibrationId: String, state: Int = 0) = withContext(Dispatchers.IO) {
        return@withContext queryErrorByIdBlock(calibrationId, state)
    }

    /**
     * Same filter as queryErrorById, but only the timeOffset values are returned.
     */
    suspend fun queryErrorTimeOffsetById(calibrationId: String, state: Int = 0) = withContext(Dispatchers.IO
    ) { return@withContext queryErrorTimeOffsetByIdBlock(calibrationId, state) }

    /**
     * Returns the row with the highest timeOffset whose sensorId column equals the argument, or
     * null when there is none.
     */
    suspend fun queryTheLastBrief(sn: String) = withContext(Dispatchers.IO) {
        return@withContext queryTheLastBriefBlock(sn)
    }

    /**
     * Like queryTheLastBrief, but rows whose eventWarning is -1 are skipped.
     */
    suspend fun queryTheLastValidHistory(sn: String) = withContext(Dispatchers.IO) {
        return@withContext queryTheLastValidHistoryBlock(sn)
    }

    /**
     * Returns the lowest-timeOffset row for the sensor whose rawIsValid column is still NULL,
     * meaning updateCgmRawHistoryList has not yet written raw values for it.
     */
    suspend fun queryFirstHistoryWithoutRaw(sn: String) = withContext(Dispatchers.IO
    ) { return@withContext queryFirstHistoryWithoutRawBlock(sn) }

    /**
     * The argument is matched against the sensorId column of CalibrateEntity; the newest
     * calibration by timeOffset is returned, or null.
     */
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
        // Returns calibration rows whose deviceTimeStamp lies in the inclusive range; a null or
        // empty serial drops the serial filter.
        return@withContext queryCalHistoryByTimeRangeBlock(sn, start, end)
    }

    /**
     * Marks uploaded rows after nulls are dropped from historyList; notUploadList holds one JSON
     * object per row, and the Block rejects the call when the counts differ.
     */
    suspend fun updateCgmUploadStates(historyList: List<CGMHistoryEntity?>, notUploadList: JSONArray) =
            withContext(Dispatchers.IO
            ) { return@withContext updateCgmUploadStatesBlock(historyList.filterNotNull().toMutableList(), notUploadList) }

    /**
     * Moves rows matched by frontRecordId to uploadState 2, the last step once an update has been
     * sent.
     */
    suspend fun updateCgmUpdateStates(historyList: List<CGMHistoryEntity?>) =
            withContext(Dispatchers.IO) {
                return@withContext updateCgmUpdateStatesBlock(historyList.filterNotNull().toMutableList())
            }

    /**
     * Returns up to 1000 rows, ordered by idx, whose brief, raw and upload states are all 1.
     */
    suspend fun queryNeedUploadCgmHistory() = withContext(Dispatchers.IO) {
        return@withContext queryNeedUploadCgmHistoryBlock()
    }

    /**
     * Returns up to 1000 rows, ordered by idx, whose brief and raw states are 2 while uploadState
     * is still 1.
     */
    suspend fun queryNeedUpdateCgmHistory() = withContext(Dispatchers.IO) {
        return@withContext queryNeedUpdateCgmHistoryBlock()

    }

    /**
     * Returns up to 100 calibration rows, ordered by idx, that have uploadState 1.
     */
    suspend fun queryNeedUploadCalHistory() = withContext(Dispatchers.IO) {
        return@withContext queryNeedUploadCalHistoryBlock()
    }

    /**
     * Sets uploadState 2 on calibration rows matched by sensorId and calIndex, all in one
     * transaction.
     */
    suspend fun updateCalUploadStates(historyList: List<CalibrateEntity?>) = withContext(Dispatchers.IO) {
        return@withContext updateCalUploadStatesBlock(historyList.filterNotNull().toMutableList())
    }

    /**
     * Reads CGM rows in an inclusive deviceTimeStamp range and splits them into history and buffer
     * lists by timeOffset; on an exception the result keeps whatever lists CGMDataEntity was
     * constructed with, because the lists are assigned last.
     */
    private suspend fun queryHistoryByTimeRangeBlock(deviceSN: String?, begin: Date, end: Date): CGMDataEntity {
        LogUtil.dAiDEX("queryHistoryByTimeRange $deviceSN range:$begin(${begin.time}) ~ $end(${end.time})")
        val res = CGMDataEntity()
        var cursor: Cursor? = null
        try {
            val database = DBManager.writableDatabase
            LogUtil.dAiDEX("queryHistoryByTimeRange db ${database?.version}")
            // Date.time is milliseconds since the epoch, so deviceTimeStamp is compared in that
            // unit, with both ends inclusive.
            val sql = "SELECT * FROM CGMHistoryEntity WHERE deviceTimeStamp >= " + begin.time + " and deviceTimeStamp  <= " + end.time
            // Without a serial, the raw SQL has no ORDER BY, so row order is whatever SQLite
            // returns; with a serial, rows come sorted by timeOffset.
            cursor = if (deviceSN.isNullOrEmpty()) {
                database?.rawQuery(sql, null)
            } else {
                database?.query(
    //            table：表名
                    "CGMHistoryEntity",
    //                columns：要查询的列名
                    null,
    //                selection：查询条件
                    "deviceTimeStamp >= ? and deviceTimeStamp <= ? and deviceSn = ? ",
    //                selectionArgs：查询条件值
                    arrayOf(begin.time.toString(), end.time.toString(), deviceSN),
    //                groupBy：分组
                    null,
    //                having：having子句
                    null,
    //                orderBy：排序
                    "timeOffset",
    //                limit：分页查询限制
                    null
                )
            }
            // refreshLength comes from the smoothing library and sets how many of the newest
            // offsets count as buffer.
            val bufferLength = SmoothGlucose.refreshLength()
            // records after (briefIndex - refreshLength) go to the buffer list, older ones to the history list
            val beginOffset = (TransmitterManager.instance().default?.entity?.briefIndex ?: 0) - bufferLength
            // For example, briefIndex 500 and a refresh length of 12 give beginOffset 488, so
            // offsets 489 and up go to the buffer and 488 and below to history; with no default
            // transmitter briefIndex counts as 0, giving -12, so every row with a non-negative
            // offset lands in the buffer.
            val historyList = ArrayList<CGMHistoryEntity>()
            val bufferList = ArrayList<CGMHistoryEntity>()
            if (cursor != null) {
                if (cursor.count > 0) {
                    LogUtil.dAiDEX("queryHistoryByTimeRange count > 0")
                    cursor.moveToFirst()
                    // Walks exactly count rows from moveToFirst, advancing with moveToNext at the
                    // end of each pass.
                    for (i in 0 until cursor.count) {
                        val history = CGMHistoryEntity()
                        history.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                        history.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                        history.eventWarning = cursor.getInt(cursor.getColumnIndexOrThrow("eventWarning"))
                        history.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                        history.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                        history.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                        history.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                        history.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                        history.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
                        // A NULL smooth column stays null instead of the number getFloat would
                        // give for it.
                        history.smooth = cursor.getColumnIndexOrThrow("smooth").let { if (cursor.isNull(it)) null else cursor.getFloat(it) }
                        history.rawIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
                        history.glucoseIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
                        history.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                        history.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
                        history.deviceStatus = cursor.getInt(cursor.getColumnIndexOrThrow("deviceStatus"))
                        if (history.timeOffset > beginOffset) {
                            bufferList.add(history)
                        } else {
                            historyList.add(history)
                        }
                        cursor.moveToNext()
                    }
                } else {
                    LogUtil.dAiDEX("queryHistoryByTimeRange count = 0")
                }
            }

            if (historyList.isNotEmpty()) {
                // first and last follow query order, which is timeOffset order only in the
                // serial-filtered branch.
                LogUtil.dAiDEX("HistoryList :${(historyList.first().timeOffset)} - ${(historyList.last().timeOffset)} (${historyList.size})")
            } else {
                LogUtil.dAiDEX("historyList.isEmpty")
            }

            if (bufferList.isNotEmpty()) {
                LogUtil.dAiDEX("BufferList :${(bufferList.first().timeOffset)} - ${(bufferList.last().timeOffset)} (${bufferList.size})")
            } else {
                LogUtil.dAiDEX("BufferList.isEmpty")
            }
            // Both lists are attached only after the whole cursor has been read, so a failure
            // partway through drops every row read.
            res.historyList = historyList
            res.bufferList = bufferList
        } catch (e: Exception) {
            LogUtil.dAiDEX("queryHistoryByTimeRange err:${e.message},${e.cause?.message}")
        } finally {
            // *注意在返回时关闭游标 释放连接
            cursor?.close()
        }
        return res
    }

    /**
     * Returns the calibration row with the highest timeOffset for the sensor id, or null when
     * there is none; an error after the entity is created returns it partly filled.
     */
    private suspend fun queryLastCalBlock(sensorId: String?): CalibrateEntity? {
        var cursor: Cursor? = null
        var res: CalibrateEntity? = null
        try {
            val database = DBManager.writableDatabase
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
                res.isValid = cursor.getInt(cursor.getColumnIndexOrThrow("isValid"))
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

    /**
     * Returns up to 1000 rows in idx order whose brief and raw states are 2 while uploadState is
     * still 1; rows read before an error stay in the returned list.
     */
    private suspend fun queryNeedUpdateCgmHistoryBlock(): List<CGMHistoryEntity> {
        val list = ArrayList<CGMHistoryEntity>()
        var cursor: Cursor? = null
        try {
            val database = DBManager.writableDatabase
            cursor = database?.query(
                "CGMHistoryEntity",// 表名
                null,// 查询的列名
                // 查询条件
                "briefUploadState=? AND rawUploadState=? AND uploadState=?",
                arrayOf("2", "2", "1"),
                null,
                null,
                "idx",// 排序条件
                "1000"// 设置查询结果集的最大行数
            )
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val history = CGMHistoryEntity()
                    history.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                    history.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                    history.quality = cursor.getInt(cursor.getColumnIndexOrThrow("quality"))
                    history.eventWarning = cursor.getInt(cursor.getColumnIndexOrThrow("eventWarning"))
                    history.uploadState = cursor.getInt(cursor.getColumnIndexOrThrow("uploadState"))
                    history.briefUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("briefUploadState"))
                    history.rawUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("rawUploadState"))
                    history.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                    history.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                    history.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                    history.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                    history.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                    history.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
                    // smooth is assigned only when the column holds a value, leaving the entity
                    // default in place for NULL.
                    val smoothIndex = cursor.getColumnIndexOrThrow("smooth")
                    if (!cursor.isNull(smoothIndex)) {
                        history.smooth = cursor.getFloat(smoothIndex)
                    }
                    history.smoothState = cursor.getInt(cursor.getColumnIndexOrThrow("smoothState"))
                    history.rawIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
                    history.glucoseIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
                    history.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                    history.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))

                    // Each raw column is decrypted and parsed; the text "null" written for a null
                    // reading becomes null, and any other text that is not a number throws and
                    // ends the loop.
                    var str = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawOne")))
                    history.rawOne = if (str == "null") null else str.toFloat()

                    str = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawTwo")))
                    history.rawTwo = if (str == "null") null else str.toFloat()

                    str = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawVc")))
                    history.rawVc = if (str == "null") null else str.toFloat()

                    history.frontRecordId = cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
                    // cgmRecordId and autoIncrementColumn are written by
                    // updateCgmUploadStatesBlock, the same step that moves rows into this query's
                    // 2, 2, 1 state.
                    history.cgmRecordId = cursor.getString(cursor.getColumnIndexOrThrow("cgmRecordId"))
                    history.autoIncrementColumn = cursor.getLong(cursor.getColumnIndexOrThrow("autoIncrementColumn"))
                    history.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
                    history.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))

                    list.add(history)
                    cursor.moveToNext()
                }
            }
        } catch (e: Exception) {
            LogUtil.eAiDEX("queryNeedUpdateCgmHistory err -> ${e.message}")
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * Feeds the new readings to the default transmitter's retroGlucose smoother. It then sets
     * smooth and smoothState on the new entities and on the earlier offsets the smoother revised.
     * Finally it inserts the new rows and updates the earlier ones in one transaction. Returns
     * true only when that transaction is marked successful.
     */
    private fun insertCgmHistoryListBlock(
        list: List<CGMHistoryEntity>,
        trends: Float,
    ): Boolean {

        var db: SQLiteDatabase? = null
        var success = false
        try {

            val updateList = mutableListOf<CGMHistoryEntity>()


            LogUtil.dAiDEX("insertCgmHistoryList start")

            // list.first() throws on an empty list, and the catch turns that into false; the first
            // entry's sensor id is used for every revised earlier row.
            val sensorId =   list.first().sensorId
            // sensorLifeTime multiplied by 24 * 60, so 15 gives 21600; null when there is no
            // default transmitter, which turns off the end-of-life check below.
            val sensorLifeMinutes = TransmitterManager.instance().default?.entity?.let {
                it.sensorLifeTime * 24 * 60
            }


            val historyLength = SmoothGlucose.refreshLength()
            // oldOffset is the offset just before the batch; the range math below treats the list
            // as consecutive offsets starting at list.first().timeOffset.
            val oldOffset = list.first().timeOffset - 1


            LogUtil.d("原来数据sensorId :${sensorId} --- ${historyLength}")
            LogUtil.d("原来BG数据长度 :${oldOffset} ,timeOffset : ${oldOffset}")

            LogUtil.d("新增多少条数据 : ${list.size} , ${list}")

            // One value per new entry for the smoother: the glucose as Float, or NaN when status
            // is not 0 or glucose is null. Glucose 120 with status 0 gives 120.0, and with status
            // 2 gives NaN.
            val items = FloatArray(list.size) { index ->
                val data = list[index]
                val glucose = data.glucose
                if (data.status != 0) { //数据无效设置为NaN
                    Float.NaN
                } else if (glucose != null) {
                    glucose.toFloat()
                } else Float.NaN
            }

            LogUtil.d("原数据：${items.contentToString()}")

            //1.更新lib中retroGlucose 中的数据
            val updateSmoothGlucose = TransmitterManager.instance().default?.retroGlucose?.append(
                items,
                trends
            )

            // The code reads append's result as an array that ends at the last new offset and
            // whose head covers earlier offsets; the result is null when there is no default
            // transmitter, and then no smoothing is applied.
            LogUtil.d("更新数据长度 :${updateSmoothGlucose?.size} ,需要更新数据 : ${updateSmoothGlucose?.contentToString()}")

            // end is the offset of the last new entry under the consecutive-offset rule, so
            // offsets 101, 102 and 103 give oldOffset 100 and end 103.
            val end = oldOffset + list.size

            // Smoothing is applied only when the result covers at least the whole batch; otherwise
            // the rows keep the smooth and smoothState they arrived with.
            if (updateSmoothGlucose != null && updateSmoothGlucose.size >= list.size) {

                // With end 103 and a result of size 10, the earlier range runs 94..100 and uses
                // result indices 0..6; when the result size equals the batch size, the range is
                // empty and only new rows are touched.
                LogUtil.d("更新数据段 ${end - updateSmoothGlucose.size + 1} ... $oldOffset")
                //更新相关数据 使用updateSmoothGlucose 中的数据
                for (index in (end - updateSmoothGlucose.size + 1)..oldOffset) {
                    val data = CGMHistoryEntity().apply {
                        timeOffset = index
                        this.sensorId = sensorId
                    }

                    // Maps an offset to its result index, 94 to 0 in the example above; a NaN
                    // leaves smooth unset, so updateCgmHistory does not write that column.
                    val newSmooth = updateSmoothGlucose[index - (end - updateSmoothGlucose.size + 1)]
                    if (!newSmooth.isNaN()) {
                        data.smooth = newSmooth
                    }
                    // smoothState 2 goes to every offset once the last new offset reaches the
                    // sensor life in minutes, and otherwise to offsets at or below end minus
                    // historyLength; the rest get 1. With end 103 and historyLength 5, offsets up
                    // to 98 get 2 and 99..103 get 1.
                    if (sensorLifeMinutes != null && list.last().timeOffset >= sensorLifeMinutes) {
                        data.smoothState = 2 //补齐数据
                    } else if (end - historyLength >= data.timeOffset) {
                        data.smoothState = 2 //补齐数据
                    } else {
                        data.smoothState = 1 //基线数据
                    }
                    // These entities carry only timeOffset, sensorId, smooth and smoothState,
                    // which is all that updateCgmHistory writes.
                    updateList.add(data)

                }
                LogUtil.d("更新数据信息：${updateList.size}条 ${updateList}")

                //2. 更新DB插入的数据
                //获取最新的没有平滑数据
                val smoothList = mutableListOf<Float>()
                LogUtil.d("插入数据段:${updateSmoothGlucose.size - list.size}  --- ${updateSmoothGlucose.size - 1}")
                for (index1 in list.indices) {
                    val data = list[index1]
                    // New entries take the last list.size values of the result, so a result of
                    // size 10 and 3 entries use indices 7, 8 and 9.
                    val newSmooth = updateSmoothGlucose[updateSmoothGlucose.size - list.size + index1]
                    if (!newSmooth.isNaN()) {
                        data.smooth = newSmooth
                    }
                    if (sensorLifeMinutes != null && list.last().timeOffset >= sensorLifeMinutes) {
                        data.smoothState = 2 //补齐数据
                    } else if (end - historyLength >= data.timeOffset) {
                        data.smoothState = 2 //补齐数据
                    } else {
                        data.smoothState = 1 //基线数据
                    }
                    smoothList.add(data.smooth ?: Float.NaN)
                }

                LogUtil.d("插入数据信息：${list.size} ,${list}")
            }
            // append has already changed the smoother's state by this point, and a rollback of the
            // transaction below does not undo that change.
            db = DBManager.writableDatabase

            if (db != null) {
                db.beginTransaction()

                LogUtil.d("插入数据信息: $list")

                // Any failing row throws so setTransactionSuccessful is never reached, and
                // endTransaction then rolls back every insert and update of the batch.
                for (data in list) {
                    if (!HistoryDAO.insertCgmHistory(db, data)) {
                        throw Exception("insertCgmHistory fail")
                    }
                }

                // updateList is empty when the smoother returned null or too short a result, or
                // when the revised range was empty.
                if (updateList.size > 0) {
                    for (updateData in updateList) {
                        if (!HistoryDAO.updateCgmHistory(db, updateData)) {
                            throw Exception("updateCgmHistory fail")
                        }
                    }
                }

                db.setTransactionSuccessful()
                success = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.dAiDEX("insertCgmHistoryList err -> ${e.message}, ${e.cause}")
        } finally {
            LogUtil.d("历史数据执行完毕")
            // Commits when the transaction was marked successful and rolls back otherwise; skipped
            // when no database was opened.
            db?.endTransaction()
        }
        return success
    }

    /**
     * Reads calibration rows in an inclusive deviceTimeStamp range, optionally filtered by serial,
     * and returns the rows read before any error; cf and offset are not read into these entities.
     */
    private fun queryCalHistoryByTimeRangeBlock(deviceSn:String?, beginDate: Date, endDate: Date): List<CalibrateEntity> {
        //校准数据列表
        val calibrationDataEntityList: MutableList<CalibrateEntity> = mutableListOf()
        var cursor: Cursor? = null
        try {
            val db: SQLiteDatabase? = DBManager.writableDatabase
            // A null database gives a null cursor in either branch and an empty list.
            if (deviceSn.isNullOrEmpty()) {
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

            // Neither branch has an ORDER BY, so rows come in the order SQLite returns them.
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until (cursor.count)) {
                    val calibrate = CalibrateEntity()
                    calibrate.idx = (cursor.getLong(cursor.getColumnIndexOrThrow("idx")))
                    calibrate.calibrationId = (
                        cursor.getString(cursor.getColumnIndexOrThrow("calibrationId"))
                    )
                    calibrate.deviceSn = (cursor.getString(cursor.getColumnIndexOrThrow("deviceSn")))
                    calibrate.sensorId = (
                        cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                    )
                    calibrate.referenceGlucose = (
                        cursor.getInt(
                            cursor.getColumnIndexOrThrow(
                                "referenceGlucose"
                            )
                        )
                    )
                    calibrate.isValid = (cursor.getInt(cursor.getColumnIndexOrThrow("isValid")))
                    calibrate.index = (cursor.getInt(cursor.getColumnIndexOrThrow("calIndex")))
                    calibrate.timeOffset = (
                        cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
                    )
                    calibrate.timestamp = (
                        cursor.getLong(
                            cursor.getColumnIndexOrThrow(
                                "deviceTimeStamp"
                            )
                        )
                    )
                    calibrate.appTime = (
                        cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                    )
                    calibrate.appTimeZone = (
                        cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                    )
                    calibrate.dstOffset = (cursor.getString(cursor.getColumnIndexOrThrow("dstOffset")))
                    calibrate.other = (cursor.getString(cursor.getColumnIndexOrThrow("other")))
                    calibrate.data = (cursor.getString(cursor.getColumnIndexOrThrow("data")))
                    calibrationDataEntityList.add(calibrate)
                    cursor.moveToNext()
                }
            }
        } catch (e: Exception) {
            LogUtil.eAiDEX(e.message.toString())
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
        return calibrationDataEntityList
    }

    /**
     * Builds one EngineeringDataEntity per CGM row in the inclusive deviceTimeStamp range. It
     * copies the time and id fields, packs the row's readings with raw values decrypted into a
     * JSON object, and encrypts that JSON again into data.
     */
    private suspend fun queryEngineeringDataBlock(
        deviceSn: String?,
        beginDate: Date,
        endDate: Date
    ): List<EngineeringDataEntity> {
        val engineeringDataArray = arrayListOf<EngineeringDataEntity>()

        var query: Cursor? = null
        try {
            val db = DBManager.writableDatabase
            // Without a device serial number only the time range is used as a filter
            query = if (!deviceSn.isNullOrEmpty()) {
                // With a serial, rows are sorted by timeOffset; the unfiltered raw query has no
                // ORDER BY.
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
                    it.moveToFirst()
                    val count = it.count
                    for (i in 0 until count) {
                        val data = EngineeringDataEntity()
                        data.timestamp =
                            it.getLong(it.getColumnIndexOrThrow("deviceTimeStamp"))
                        data.dstOffset =
                            it.getString(it.getColumnIndexOrThrow("dstOffset"))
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

                        // JSON keys follow the column names, except timeZone, which goes under
                        // appTimeZone.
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
                        // Decrypted raw text "null" becomes a JSON null, and with org.json a put
                        // of null leaves the key out; any other text is parsed with toFloat, and a
                        // parse error ends the loop.
                        val decryptedString = AesUtil.decrypt(
                            it.getString(it.getColumnIndexOrThrow("rawOne"))
                        )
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
                        // toByteArray uses UTF-8 by default in Kotlin, the same charset aesEncrypt
                        // uses; the encrypted JSON, not the plain fields, carries the readings to
                        // the caller.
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
        // The catch block is empty, so an error returns the entities built so far without any log
        // line.
        return engineeringDataArray
    }

    /**
     * Returns rows for the sensor id with status 2 and timeOffset above startIndex, in ascending
     * order; there is no try block, so a query, read or decrypt error propagates to the caller of
     * queryErrorById.
     */
    private suspend fun queryErrorByIdBlock(sensorId: String, startIndex: Int): List<CGMHistoryEntity> {
        val db = DBManager.writableDatabase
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

                    record.other = it.getString(it.getColumnIndexOrThrow("other"))
                    record.data = it.getString(it.getColumnIndexOrThrow("data"))
                    records.add(record)
                    it.moveToNext()
                }
            }
        }
        // Reached only when nothing threw; a null database gives a null cursor and an empty list.
        query?.close()
        return records
    }

    /**
     * Same selection as queryErrorByIdBlock, bound as arguments, returning only the timeOffset
     * values; errors are logged and the offsets read so far are returned.
     */
    private suspend fun queryErrorTimeOffsetByIdBlock(sensorId: String, startIndex: Int): List<Int> {
        val indexArray = arrayListOf<Int>()
        var query: Cursor? = null
        try {
            val db = DBManager.writableDatabase
            query = db?.query(
                "CGMHistoryEntity",
                null,
                "sensorId=? and status =? and timeOffset>? ",
                arrayOf(sensorId, "2", startIndex.toString()),
                null,
                null,
                "timeOffset",
                null
            )
            query?.let {
                if (it.count > 0) {
                    it.moveToFirst()
                    val count = it.count
                    var i = 0
                    while (i < count) {
                        indexArray.add(it.getInt(it.getColumnIndexOrThrow("timeOffset")))
                        it.moveToNext()
                        i++
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.eAiDEX("queryErrorTimeOffsetById err -> " + e.message)
        } finally {
            query?.close()
        }

        return indexArray
    }

    /**
     * 查询指定sensorId下没有raw值的第一组数据（按timeOffset排序）。
     * 读取字段中途出错时，返回已读取的部分数据。
     *
     * @return 没有数据时返回null
     */
    private fun queryFirstHistoryWithoutRawBlock(sensorId: String): CGMHistoryEntity? {

        var cgmHistoryEntity: CGMHistoryEntity? = null
        var cursor: Cursor? = null
        try {
            // rawIsValid IS NULL picks rows that updateCgmRawHistoryListBlock has not yet filled;
            // ascending timeOffset with limit 1 takes the oldest such row.
            cursor = DBManager.writableDatabase
                ?.query(
                    "CGMHistoryEntity", null, "sensorId=? and rawIsValid is NULL", arrayOf(sensorId), null, null,
                    "timeOffset", "1"
                )
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                val entity = CGMHistoryEntity()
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
                entity.rawIsValid =
                    cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
                entity.glucoseIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
                entity.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                entity.timeOffset =
                    cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))

                var rawOne = AesUtil.decrypt(
                    cursor.getString(cursor.getColumnIndexOrThrow("rawOne"))
                )
                // The text "null" is what insertCgmHistory stores for a null reading, and it maps
                // back to null here.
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
            LogUtil.eAiDEX("queryFirstHistoryWithoutRaw err -> ${e.message}")
        } finally {
            cursor?.close()
        }

        return cgmHistoryEntity
    }

    /**
     * 按deviceSn和sensorId查询所有glucose，按timeOffset排序
     * @return 返回glucose的array，没有数据时返回空数组
     */
    private fun queryHistoryBySnBlock(deviceSn: String, sensorId: String): FloatArray {
        val glucoseList = ArrayList<Float>()

        // A null database skips the query and gives an empty array; use closes the cursor even if
        // reading throws, and with no catch here, errors reach the caller.
        DBManager.writableDatabase?.let { db ->
            db.rawQuery(
                "SELECT glucose FROM CGMHistoryEntity WHERE deviceSn = ? and sensorId = ? order by timeOffset",
                arrayOf(deviceSn, sensorId)
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    glucoseList.add(cursor.getFloat(0))
                }
            }
        }

        return glucoseList.toFloatArray()
    }

    /**
     * 查询最新的length条glucose，按timeOffset升序返回；status不为0的记为NaN。
     * 出错时返回空数组。
     */
    private fun queryHistoryBySnDescBlock(deviceSn: String, sensorId: String, length: Int): FloatArray {
        var glucoseList = arrayListOf<Float>()
        var cursor: Cursor? = null
        var result = FloatArray(0)
        try {
            // Only glucose and status are selected, which is all the NaN rule below needs.
            cursor = DBManager.writableDatabase?.rawQuery (
                "SELECT glucose,status FROM CGMHistoryEntity WHERE deviceSn = ? and sensorId = ? order by timeOffset DESC LIMIT ?",
                arrayOf(deviceSn, sensorId, length.toString())
            )
            cursor?.use {
                if (it.count > 0) {
                    it.moveToFirst()
                    for (i in 0 until it.count) {
                        val glucose =
                            it.getFloat(it.getColumnIndexOrThrow("glucose"))

                        // Status 0 keeps the glucose, and any other status stores NaN at that
                        // position, so the array keeps one entry per row.
                        if (it.getInt(it.getColumnIndexOrThrow("status")) == 0) {
                            glucoseList.add(glucose)
                        } else {
                            glucoseList.add(Float.NaN)
                        }
                        it.moveToNext()
                    }
                }
            }
            // DESC with the limit keeps the newest rows; offsets 1..10 with length 3 are read as
            // 10, 9, 8 and returned as 8, 9, 10.
            result = glucoseList.asReversed().toFloatArray()
        } catch (e: Exception) {
            LogUtil.eAiDEX("queryHistoryBySnDesc err -> ${e.message}")
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Returns up to 100 calibration rows with uploadState 1 in idx order, decrypting cf and offset
     * back to Float; a row whose decrypted text is not a number throws, and the rows read before
     * it are returned.
     */
    private fun queryNeedUploadCalHistoryBlock(): List<CalibrateEntity> {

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
                    entity.index =
                        cursor.getInt(cursor.getColumnIndexOrThrow("calIndex"))
                    entity.cf =
                        AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("cf"))).toFloat()
                    entity.offset =
                        AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("offset"))).toFloat()
                    entity.idx =
                        cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                    entity.referenceGlucose =
                        cursor.getInt(cursor.getColumnIndexOrThrow("referenceGlucose"))
                    entity.isValid =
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
            LogUtil.eAiDEX("queryNeedUploadCalHistory err -> ${e.message}")
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * Returns up to 1000 rows ready for upload in idx order, with the columns the upload uses,
     * including decrypted raw values, appCreateTime and deviceStatus.
     */
    private fun queryNeedUploadCgmHistoryBlock(): List<CGMHistoryEntity> {

        val list = ArrayList<CGMHistoryEntity>()
        var cursor: Cursor? = null
        try {
            val database = DBManager.writableDatabase
            // All three states at 1 means inserted with uploadState 1 and given rawUploadState 1
            // by updateCgmRawHistoryListBlock; briefUploadState is whatever the inserted entity
            // carried.
            cursor = database?.query(
                "CGMHistoryEntity", null,
                "briefUploadState=? AND rawUploadState=? AND uploadState=?",
                arrayOf("1", "1", "1"), null, null, "idx", "1000"
            )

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
            cursor?.close()
        }
        return list
    }

    /**
     * Reads the row with the highest timeOffset for the sensor id, with raw values decrypted;
     * returns null when there is no row or no database.
     */
    private fun queryTheLastBriefBlock(sensorId: String): CGMHistoryEntity? {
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
            cursor?.close()
        }
        return entity
    }

    /**
     * Like queryTheLastBriefBlock, but the selection skips rows with eventWarning -1; an error
     * after the entity is created returns it partly filled.
     */
    private suspend fun queryTheLastValidHistoryBlock(sensorId: String?): CGMHistoryEntity? {
        var cursor: Cursor? = null
        var data: CGMHistoryEntity? = null
        try {
            val db = DBManager.writableDatabase
            if (db != null) {
                // A null database leaves the cursor null, so the result is null.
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
                history.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                history.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                history.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                history.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                history.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
                history.rawIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
                history.glucoseIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
                history.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                history.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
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

    /**
     * Sets uploadState 2 on each calibration, matched by sensorId and calIndex, in one
     * transaction; returns false when there is no database or any update throws, and then none of
     * the updates commit.
     */
    private suspend fun updateCalUploadStatesBlock(data: MutableList<CalibrateEntity>): Boolean {
        var result = true
        var start = SystemClock.elapsedRealtime()        //开机到现在的在时间
        // The ?: return leaves before beginTransaction, so no transaction is left open.
        val db: SQLiteDatabase = DBManager.writableDatabase ?: return false
        db.beginTransaction()
        try {
            for (cal: CalibrateEntity in data) {
                val contentValues = ContentValues()
                contentValues.put("uploadState", 2)
                // calIndex is bound from the entity's index as a string through "" + index.
                db.update(
                    "CalibrateEntity", contentValues, "sensorId=? and calIndex=?",
                    arrayOf(cal.sensorId, "" + cal.index)
                )
            }
            db.setTransactionSuccessful()
            // elapsedRealtime is monotonic since boot, so the logged duration is not affected by
            // wall-clock changes.
            val now = SystemClock.elapsedRealtime()
            val duration = now - start
            LogUtil.d("更新数据 ${data.size}条Cal 耗时${duration}")
        } catch (e: Exception) {
            result = false
        } finally {
            db.endTransaction()
        }
        return result
    }

    /**
     * Writes raw readings onto existing CGM rows, matched by the default transmitter's sensorId
     * and each entry's timeOffset, in one transaction. Returns true once committed, including when
     * there is no default transmitter and nothing is written. Returns false when there is no
     * database or an update throws.
     */
    private suspend fun updateCgmRawHistoryListBlock(list: MutableList<AidexXRawHistoryEntity>): Boolean {
        LogUtil.eAiDEX("updateCgmRawHistoryList ${list.size}")
        var result = false
        var db: SQLiteDatabase? = null
        try {
            db = DBManager.writableDatabase
            if (db != null) {
                LogUtil.eAiDEX("updateCgmRawHistoryList db not null")
                db.beginTransaction()
                var model = TransmitterManager.instance().default
                if (model != null) {
                    LogUtil.eAiDEX("updateCgmRawHistoryList default not null")
                    val cvs: MutableList<ContentValues> = ArrayList()
                    // Every entry is matched with the current default transmitter's sensorId, so
                    // only rows of that sensor can receive raw values.
                    val sensorId = model.entity.sensorId
                    for (entity: AidexXRawHistoryEntity in list) {
                        val contentValues = ContentValues()
                        // rawUploadState 1 lets the row satisfy queryNeedUploadCgmHistoryBlock
                        // when its other two states are 1, and rawIsValid stops being NULL, so
                        // queryFirstHistoryWithoutRawBlock moves on to later rows.
                        contentValues.put("rawUploadState", 1)
                        contentValues.put("rawIsValid", entity.isValid)
                        // Raw values are encrypted from their string form, the same format
                        // insertCgmHistory writes, so the read paths decode both alike.
                        contentValues.put("rawOne", HistoryDAO.aesEncrypt(entity.i1.toString()))
                        contentValues.put("rawTwo", HistoryDAO.aesEncrypt(entity.i2.toString()))
                        contentValues.put("rawVc", HistoryDAO.aesEncrypt(entity.vc.toString()))
                        cvs.add(contentValues)
                        // A timeOffset with no matching row updates nothing and is not reported.
                        db.update(
                            "CGMHistoryEntity",
                            contentValues,
                            "sensorId=? and timeOffset=?",
                            arrayOf(sensorId, "" + entity.timeOffset)
                        )
                    }
                }
                db.setTransactionSuccessful()
                result = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.eAiDEX("updateCgmRawHistoryList err : ${e.cause}, ${e.message}")
        } finally {
            if (db != null) db.endTransaction()
        }
        return result
    }

    /**
     * Sets uploadState 2 on every row with the entity's frontRecordId, the last step of the cycle;
     * returns false when there is no database or an update throws, and then the whole batch rolls
     * back.
     */
    private suspend fun updateCgmUpdateStatesBlock(historyList: MutableList<CGMHistoryEntity>): Boolean {
        var result = true
        var start = SystemClock.elapsedRealtime()        //开机到现在的在时间
        val db: SQLiteDatabase = DBManager.writableDatabase ?: return false
        db.beginTransaction()
        try {
            for (history in historyList) {
                val contentValues = ContentValues()
                contentValues.put("uploadState", 2)
                db.update(
                    "CGMHistoryEntity", contentValues, "frontRecordId=?",
                    arrayOf(history.frontRecordId)
                )
            }
            db.setTransactionSuccessful()
            val now = SystemClock.elapsedRealtime()
            val duration = now - start
            LogUtil.d("更新数据 ${historyList.size}条 耗时${duration}")
        } catch (e: Exception) {
            result = false
        } finally {
            db.endTransaction()
        }
        return result
    }

    /**
     * historyList serves only for the size check and the log count; rows are chosen by the frontRecordId in
     * each JSON object. A size mismatch returns false before anything is written.
     */
    private suspend fun updateCgmUploadStatesBlock(historyList: MutableList<CGMHistoryEntity>, cgmJsArr: JSONArray): Boolean {
        if (historyList.size != cgmJsArr.length()) {
            return false
        }
        var result = true
        var start = SystemClock.elapsedRealtime()        //开机到现在的在时间
        val db = DBManager.writableDatabase ?: return false
        db.beginTransaction()
        try {
            for (i in 0 until cgmJsArr.length()) {
                // An element that is not a JSONObject throws ClassCastException, which is caught;
                // the batch rolls back and the result is false.
                var record = cgmJsArr.get(i) as JSONObject
                val values = ContentValues()
                // optString and optLong give an empty string and 0 for missing keys, so an absent
                // frontRecordId matches rows whose frontRecordId is an empty string and writes
                // those defaults.
                val cgmId = record.optString("cgmRecordId")
                val frontId = record.optString("frontRecordId")
                val autoId = record.optLong("autoIncrementColumn")
                // Brief and raw states at 2 move the rows out of queryNeedUploadCgmHistoryBlock
                // and into queryNeedUpdateCgmHistoryBlock, since uploadState stays 1.
                values.put("briefUploadState", 2)
                values.put("rawUploadState", 2)
                values.put("cgmRecordId", cgmId)
                values.put("autoIncrementColumn", autoId)
                db.update("CGMHistoryEntity", values, "frontRecordId=?", arrayOf(frontId))
            }
            db.setTransactionSuccessful()
            val now = SystemClock.elapsedRealtime()
            val duration = now - start
            LogUtil.d("更新数据 ${historyList.size}条 耗时${duration}")
        } catch (e: Exception) {
            result = false
        } finally {
            db.endTransaction()
        }
        return result
    }
}
