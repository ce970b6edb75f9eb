/*
 * Keeps device records in the SQLite table TransmitterEntity, reached through
 * DBManager.writableDatabase, and runs every query on Dispatchers.IO inside a suspend function.
 * insertTransmitter empties the table before adding its row, so right after an insert the table
 * holds only that row, and both readers take the row with the highest idx. The upload cycle runs
 * in two steps. queryNeedUpload returns the newest row whose uploadState is 1, and
 * updateSensorUploadStates then sets uploadState to 2 for a sensorId so that row no longer
 * matches. Exceptions inside each function body are caught and turned into a null or false result,
 * not rethrown.
 */
package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.toDate
import com.talmeria.xlib.util.formatWithoutZone
import com.talmeria.xlib.util.codec.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设备信息表操作类
 */
object TransmitterDAO {
    /**
     * Only TYPE_INNER is compared anywhere in this object. Any other type value, TYPE_OUT
     * included, makes getPairedTransmitter skip reading deviceKey and deviceModel.
     */
    const val TYPE_INNER = 0
    const val TYPE_OUT = 1
    /**
     * 查询已配对的设备
     * @param type
     */
    suspend fun getPairedTransmitter(type: Int): SensorEntity? {
        // withContext(Dispatchers.IO) moves the cursor work off the caller's thread, so callers
        // may be on the main dispatcher but must be in a coroutine.
        return withContext(Dispatchers.IO) {
            var cursor: Cursor? = null
            var sensorEntity: SensorEntity? = null
            try {
                // Ordering by idx descending with limit "1" returns only the newest row. A null
                // database makes the cursor null, which the next check turns into a null result.
                cursor = DBManager.writableDatabase?.query("TransmitterEntity", null, null, null, null, null, "idx desc", "1")
                if (cursor == null || cursor.count <= 0) {
                    // Returning from the lambda here still runs the finally block, so an empty but
                    // non-null cursor is closed too.
                    return@withContext null
                }
                cursor.moveToFirst()
                sensorEntity = SensorEntity()
                sensorEntity.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                sensorEntity.briefIndex = cursor.getInt(cursor.getColumnIndexOrThrow("briefIndex"))
                sensorEntity.rawIndex = cursor.getInt(cursor.getColumnIndexOrThrow("rawIndex"))
                sensorEntity.calIndex = cursor.getInt(cursor.getColumnIndexOrThrow("calIndex"))
                // This nested try keeps a failure in reading or converting the stored start time
                // contained. The time becomes null and the rest of the row is still read.
                try {
                    sensorEntity.sensorStartTime = cursor.getString(cursor.getColumnIndexOrThrow("sensorStartTime"))
                        .toDate()
                } catch (e: Exception) {
                    sensorEntity.sensorStartTime = null
                }
                // Outside TYPE_INNER, deviceKey and deviceModel keep whatever values a new
                // SensorEntity starts with.
                if (type == TYPE_INNER) {
                    // deviceKey is stored as Base64 text by insertTransmitter and
                    // updateTransmitter, and it is decoded back to bytes here.
                    sensorEntity.deviceKey = Base64.decodeBase64(cursor.getString(cursor.getColumnIndexOrThrow("deviceKey")))
                    sensorEntity.deviceModel = cursor.getInt(cursor.getColumnIndexOrThrow("deviceModel"))
                }
                sensorEntity.deviceMac = cursor.getString(cursor.getColumnIndexOrThrow("deviceMac"))
                sensorEntity.timezone = cursor.getString(cursor.getColumnIndexOrThrow("timezone"))
                sensorEntity.smoothVersion = cursor.getString(cursor.getColumnIndexOrThrow("smoothVersion"))
                sensorEntity.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                sensorEntity.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                sensorEntity.deviceName = cursor.getString(cursor.getColumnIndexOrThrow("deviceName"))
                sensorEntity.sensorLifeTime = cursor.getInt(cursor.getColumnIndexOrThrow("sensorLifeTime"))
                sensorEntity.version = cursor.getString(cursor.getColumnIndexOrThrow("version"))
                val needReplace = cursor.getInt(cursor.getColumnIndexOrThrow("needReplace"))
                val needReplaceTimeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("needReplaceTimeOffset"))
                // The stored flag is an integer and only 1 counts as true. For example,
                // needReplace 1 with offset 30 gives Pair(true, 30), while needReplace 0 or 2
                // gives false with the offset kept.
                sensorEntity.needReplaceInfo = Pair(needReplace == 1, needReplaceTimeOffset)
            } catch (e: Exception) {
                // sensorEntity is assigned before any column is read. A failure on a later column
                // therefore returns a partly filled entity, not null.
                LogUtil.eAiDEX("getPairedTransmitter err -> ${e.message}")
            } finally {
                // The cursor is closed on every path, including the early return and the exception
                // path.
                cursor?.close()
            }
            sensorEntity
        }
    }

    /**
     * 删除已配对的设备
     */
    suspend fun removeAllTransmitter(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // A null where clause deletes every row. The result is also true when the database
                // is null, because the safe call then does nothing and throws nothing.
                DBManager.writableDatabase?.delete("TransmitterEntity", null, null)
                true
            } catch (e: Exception) {
                LogUtil.eAiDEX("removeAllTransmitter err -> ${e.message}")
                false
            }
        }
    }

    /**
     * 插入设备
     * @param sensorEntity
     */
    suspend fun insertTransmitter(sensorEntity: SensorEntity): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val writableDatabase = DBManager.writableDatabase
                // Clearing the table first is what keeps just one stored device. If the insert
                // below fails, the table is left empty.
                writableDatabase?.delete("TransmitterEntity", null, null)
                val contentValues = ContentValues()
                contentValues.put("deviceKey", Base64.encodeBase64String(sensorEntity.deviceKey))
                contentValues.put("deviceMac", sensorEntity.deviceMac)
                contentValues.put("uploadState", sensorEntity.uploadState)
                contentValues.put("sensorId", sensorEntity.sensorId)
                contentValues.put("deviceSn", sensorEntity.deviceSn)
                contentValues.put("userId", sensorEntity.userId)
                contentValues.put("version", sensorEntity.version)
                contentValues.put("deviceName", sensorEntity.deviceName)
                contentValues.put("deviceModel", sensorEntity.deviceModel)
                contentValues.put("sensorLifeTime", sensorEntity.sensorLifeTime)
                // The start time is written as text by formatWithoutZone, and the readers parse it
                // back with toDate. A null time is stored as NULL.
                contentValues.put("sensorStartTime", sensorEntity.sensorStartTime?.formatWithoutZone())
                contentValues.put("briefIndex", sensorEntity.briefIndex)
                contentValues.put("smoothVersion", sensorEntity.smoothVersion)
                contentValues.put("timezone", sensorEntity.timezone)
                // When needReplaceInfo is null, needReplace is stored as 0 and
                // needReplaceTimeOffset is stored as NULL.
                contentValues.put("needReplace", if (sensorEntity.needReplaceInfo?.first == true) 1 else 0)
                contentValues.put("needReplaceTimeOffset", sensorEntity.needReplaceInfo?.second)
                contentValues.put("rawIndex", sensorEntity.rawIndex)
                contentValues.put("calIndex", sensorEntity.calIndex)
                contentValues.put("other", sensorEntity.other)
                // A row with the same key is replaced; insertWithOnConflict
                // returns -1 on failure, which becomes false. A null database gives a null result,
                // which is not -1L, so it also counts as success.
                val rowId = writableDatabase?.insertWithOnConflict("TransmitterEntity", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
                return@withContext rowId != -1L
            } catch (e: Exception) {
                LogUtil.eAiDEX("insertTransmitter err -> ${e.message}")
                return@withContext false
            }
        }
    }

    /**
     * 更新设备
     * @param sensorEntity
     */
    suspend fun updateTransmitter(sensorEntity: SensorEntity): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Every call logs the whole entity through the error logger, even when the update
                // succeeds.
                LogUtil.eAiDEX("updateTransmitter -> $sensorEntity")
                val sqLiteDatabase = DBManager.writableDatabase
                // The column set matches insertTransmitter, so a column added there must also be
                // added here or updates will not refresh it.
                val contentValues = ContentValues()
                contentValues.put("deviceKey", Base64.encodeBase64String(sensorEntity.deviceKey))
                contentValues.put("uploadState", sensorEntity.uploadState)
                contentValues.put("deviceMac", sensorEntity.deviceMac)
                contentValues.put("sensorId", sensorEntity.sensorId)
                contentValues.put("deviceSn", sensorEntity.deviceSn)
                contentValues.put("userId", sensorEntity.userId)
                contentValues.put("version", sensorEntity.version)
                contentValues.put("deviceName", sensorEntity.deviceName)
                contentValues.put("deviceModel", sensorEntity.deviceModel)
                contentValues.put("sensorLifeTime", sensorEntity.sensorLifeTime)
                contentValues.put("sensorStartTime", sensorEntity.sensorStartTime?.formatWithoutZone())
                contentValues.put("briefIndex", sensorEntity.briefIndex)
                contentValues.put("smoothVersion", sensorEntity.smoothVersion)
                contentValues.put("timezone", sensorEntity.timezone)
                contentValues.put("needReplace", if (sensorEntity.needReplaceInfo?.first == true) 1 else 0)
                contentValues.put("needReplaceTimeOffset", sensorEntity.needReplaceInfo?.second)
                contentValues.put("rawIndex", sensorEntity.rawIndex)
                contentValues.put("calIndex", sensorEntity.calIndex)
                contentValues.put("other", sensorEntity.other)
                // The row is matched by deviceSn, not idx, and the affected-row count is ignored.
                // The result is true even when no row has that serial number, and other rows are
                // left untouched.
                sqLiteDatabase?.update("TransmitterEntity", contentValues, "deviceSn=?", arrayOf(sensorEntity.deviceSn))
                return@withContext true
            } catch (e: Exception) {
                LogUtil.eAiDEX("updateTransmitter err -> ${e.message}")
                return@withContext false
            }
        }
    }

    /**
     * 查询待上传的设备
     */
    suspend fun queryNeedUpload(): SensorEntity? {
        return withContext(Dispatchers.IO) {
            var cursor: Cursor? = null
            var sensorEntity: SensorEntity? = null
            try {
                // Rows with uploadState 1 are the pending ones. The value is passed as the string
                // "1" bind argument, and the newest such row is returned.
                cursor = DBManager.writableDatabase?.query("TransmitterEntity", null, "uploadState=?", arrayOf("1"), null, null, "idx desc", "1")
                if (cursor == null || cursor.count <= 0) {
                    return@withContext null
                }
                cursor.moveToFirst()
                sensorEntity = SensorEntity()
                sensorEntity.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                // Unlike getPairedTransmitter, this reader fills uploadState, and it always reads
                // deviceKey and deviceModel regardless of type.
                sensorEntity.uploadState = cursor.getInt(cursor.getColumnIndexOrThrow("uploadState"))
                sensorEntity.briefIndex = cursor.getInt(cursor.getColumnIndexOrThrow("briefIndex"))
                sensorEntity.rawIndex = cursor.getInt(cursor.getColumnIndexOrThrow("rawIndex"))
                sensorEntity.calIndex = cursor.getInt(cursor.getColumnIndexOrThrow("calIndex"))
                try {
                    sensorEntity.sensorStartTime = cursor.getString(cursor.getColumnIndexOrThrow("sensorStartTime"))
                        .toDate()
                } catch (e: Exception) {
                    sensorEntity.sensorStartTime = null
                }
                sensorEntity.deviceKey = Base64.decodeBase64(cursor.getString(cursor.getColumnIndexOrThrow("deviceKey")))
                sensorEntity.deviceModel = cursor.getInt(cursor.getColumnIndexOrThrow("deviceModel"))
                sensorEntity.deviceMac = cursor.getString(cursor.getColumnIndexOrThrow("deviceMac"))
                sensorEntity.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                sensorEntity.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                sensorEntity.deviceName = cursor.getString(cursor.getColumnIndexOrThrow("deviceName"))
                sensorEntity.smoothVersion = cursor.getString(cursor.getColumnIndexOrThrow("smoothVersion"))
                sensorEntity.sensorLifeTime = cursor.getInt(cursor.getColumnIndexOrThrow("sensorLifeTime"))
                sensorEntity.version = cursor.getString(cursor.getColumnIndexOrThrow("version"))
                sensorEntity.timezone = cursor.getString(cursor.getColumnIndexOrThrow("timezone"))
                val needReplace = cursor.getInt(cursor.getColumnIndexOrThrow("needReplace"))
                val needReplaceTimeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("needReplaceTimeOffset"))
                sensorEntity.needReplaceInfo = Pair(needReplace == 1, needReplaceTimeOffset)
            } catch (e: Exception) {
                // This uses the same log text as updateTransmitter's failure, so the log line
                // alone does not show which of the two failed. The partly filled entity is still
                // returned.
                LogUtil.eAiDEX("updateTransmitter err -> ${e.message}")
            } finally {
                cursor?.close()
            }
            sensorEntity
        }
    }




    /**
     * 将设备的上传状态置为已上传
     * @param sensorEntity
     */
    suspend fun updateSensorUploadStates(sensorEntity: SensorEntity): Boolean {
        return withContext(Dispatchers.IO) {
            // success starts false, so a null database gives false without touching any row.
            val writableDatabase = DBManager.writableDatabase
            var success = false
            writableDatabase?.let {
                // The transaction commits only if setTransactionSuccessful runs before
                // endTransaction. An exception skips that call, and endTransaction then rolls the
                // change back.
                it.beginTransaction()
                try {
                    val contentValues = ContentValues()
                    // uploadState 2 takes the row out of queryNeedUpload's selection, which
                    // matches only 1.
                    contentValues.put("uploadState", 2)
                    // Every row with this sensorId is updated, not just one. The call counts as
                    // success even when no row matches.
                    it.update("TransmitterEntity", contentValues, "sensorId=?", arrayOf(sensorEntity.sensorId))
                    it.setTransactionSuccessful()
                    success = true
                } catch (e: Exception) {
                    // The exception is dropped without logging. Only the false result reports the
                    // failure to the caller.
                    success = false
                } finally {
                    it.endTransaction()
                }
            }
            success
        }
    }
}
