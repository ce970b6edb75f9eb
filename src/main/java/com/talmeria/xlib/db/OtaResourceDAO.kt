/*
 * Reads, writes and prunes cached OTA resource rows in the SQLite table OtaResourceEntity through
 * the handle from DBManager, and runs every public call on Dispatchers.IO so callers suspend
 * instead of blocking. The three queries each copy cursor columns into a fresh OtaResourceEntity
 * by column name, so a missing column throws and ends in that method's logging catch.
 * insertOtaResourceList sends rows through the private insert helper inside one transaction, and
 * removeOthers keeps only the rows of two resource versions. Errors are logged and not rethrown,
 * so callers see null, an empty or partial list, or an unchanged table.
 */
package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.talmeria.xlib.ble.ota.OtaResourceEntity
import com.talmeria.xlib.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own; each method fetches DBManager.writableDatabase again on every call.
 */
object OtaResourceDAO {

    /**
     * Returns the single newest row that matches all four keys, or null when nothing matches, the
     * database handle is null or the read fails.
     */
    suspend fun queryOtaResourceByVersion(
        settingType:String, aidexVersion: String,version: String,resourceVersion:String
    ):OtaResourceEntity?{
        return withContext(Dispatchers.IO) {
            var entity: OtaResourceEntity?= null
            var cursor: Cursor? = null
            try {
                // A null handle leaves cursor null through the safe call, so the method falls
                // through and returns null.
                val db = DBManager.writableDatabase
                // Ordering by "idx desc" with limit "1" keeps only the largest idx among the
                // matches, e.g. rows with idx 4 and 9 both match and the one with idx 9 is
                // returned.
                cursor = db?.query(
                    "OtaResourceEntity",
                    null,
                    "settingType=? and aidexVersion=? and version=? and resourceVersion=?",
                    arrayOf("$settingType", "$aidexVersion", "$version", "$resourceVersion"),
                    null,
                    null,
                    "idx desc",
                    "1"
                )
                // A count of 0 means no match, so entity stays null; moveToFirst is needed because
                // a new cursor sits before the first row.
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    // assigned before filling so a partly read entity is still returned on error
                    entity = OtaResourceEntity()
                    entity.apply {
                        this.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                        this.aidexVersion =
                            cursor.getString(cursor.getColumnIndexOrThrow("aidexVersion"))
                        this.fileType =
                            cursor.getInt(cursor.getColumnIndexOrThrow("fileType"))
                        this.version =
                            cursor.getString(cursor.getColumnIndexOrThrow("version"))
                        this.localFilePath =
                            cursor.getString(cursor.getColumnIndexOrThrow("localFilePath"))
                        this.ossFileUrl =
                            cursor.getString(cursor.getColumnIndexOrThrow("ossFileUrl"))
                        this.settingContent =
                            cursor.getString(cursor.getColumnIndexOrThrow("settingContent"))
                        this.settingType =
                            cursor.getString(cursor.getColumnIndexOrThrow("settingType"))
                        this.settingTypeVersionKey =
                            cursor.getString(cursor.getColumnIndexOrThrow("settingTypeVersionKey"))
                        this.settingVersion =
                            cursor.getString(cursor.getColumnIndexOrThrow("settingVersion"))
                        this.sha256 =
                            cursor.getString(cursor.getColumnIndexOrThrow("sha256"))
                        this.resourceVersion =
                            cursor.getString(cursor.getColumnIndexOrThrow("resourceVersion"))
                    }
                }
            } catch (e: Exception) {
                // A getColumnIndexOrThrow failure or any SQLite error lands here and is only
                // logged, so the caller cannot tell a failure from a miss.
                LogUtil.eAiDEX("queryOtaResourceByKey err -> " + e.message)
            } finally {
                // Runs on every path, including exceptions, so the cursor is never left open.
                cursor?.close()
            }
            return@withContext entity
        }
    }

    /**
     * Returns every row matching the three keys and fileType, which defaults to 1; the result is
     * an empty list, never null, on no match or failure.
     */
    suspend fun queryOtaResource(
        settingType:String,aidexVersion: String,resourceVersion:String,fileType: Int = 1
    ):List<OtaResourceEntity>{
        return withContext(Dispatchers.IO) {
            val list: MutableList<OtaResourceEntity> = mutableListOf()
            var cursor: Cursor? = null
            try {
                val db = DBManager.writableDatabase
                // No orderBy is given, so the rows come back in whatever order SQLite yields them.
                cursor = db?.query(
                    "OtaResourceEntity",
                    null,
                    "settingType=? and aidexVersion=? and resourceVersion=? and fileType=?",
                    arrayOf(
                        settingType,aidexVersion,resourceVersion,"$fileType"),
                    null,
                    null,
                    null,
                    null,
                )
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    // Reads exactly count rows, moving forward after each one; moveToFirst above
                    // sets the starting position.
                    for (i in 0 until cursor.count) {
                        val entity = OtaResourceEntity().apply {
                            this.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                            this.aidexVersion =
                                cursor.getString(cursor.getColumnIndexOrThrow("aidexVersion"))
                            this.fileType =
                                cursor.getInt(cursor.getColumnIndexOrThrow("fileType"))
                            this.version =
                                cursor.getString(cursor.getColumnIndexOrThrow("version"))
                            this.localFilePath =
                                cursor.getString(cursor.getColumnIndexOrThrow("localFilePath"))
                            this.ossFileUrl =
                                cursor.getString(cursor.getColumnIndexOrThrow("ossFileUrl"))
                            this.settingContent =
                                cursor.getString(cursor.getColumnIndexOrThrow("settingContent"))
                            this.settingType =
                                cursor.getString(cursor.getColumnIndexOrThrow("settingType"))
                            this.settingTypeVersionKey =
                                cursor.getString(cursor.getColumnIndexOrThrow("settingTypeVersionKey"))
                            this.settingVersion =
                                cursor.getString(cursor.getColumnIndexOrThrow("settingVersion"))
                            this.sha256 =
                                cursor.getString(cursor.getColumnIndexOrThrow("sha256"))
                            this.resourceVersion =
                                cursor.getString(cursor.getColumnIndexOrThrow("resourceVersion"))
                        }
                        list.add(entity)
                        cursor.moveToNext()
                    }
                }
            } catch (e: Exception) {
                // Rows already added stay in the list, so a failure on the third of five rows
                // returns the first two.
                LogUtil.eAiDEX("queryOtaResource error --> " + e.message)
            } finally {
                cursor?.close()
            }
            return@withContext list
        }
    }

    /**
     * Returns null when the table is empty or the read fails, unlike queryOtaResource, which
     * returns an empty list.
     */
    suspend fun queryAllOtaResource():List<OtaResourceEntity>? {
        return withContext(Dispatchers.IO) {
            var list: MutableList<OtaResourceEntity>? = null
            var cursor: Cursor? = null
            try {
                val db = DBManager.writableDatabase
                cursor = db?.query(
                    "OtaResourceEntity",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                )
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    // The list is created only once rows exist; that is what keeps the result null
                    // for an empty table.
                    list = mutableListOf()
                    for (i in 0 until cursor.count) {
                        val entity = OtaResourceEntity().apply {
                            this.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                            this.aidexVersion =
                                cursor.getString(cursor.getColumnIndexOrThrow("aidexVersion"))
                            this.fileType =
                                cursor.getInt(cursor.getColumnIndexOrThrow("fileType"))
                            this.version =
                                cursor.getString(cursor.getColumnIndexOrThrow("version"))
                            this.localFilePath =
                                cursor.getString(cursor.getColumnIndexOrThrow("localFilePath"))
                            this.ossFileUrl =
                                cursor.getString(cursor.getColumnIndexOrThrow("ossFileUrl"))
                            this.settingContent =
                                cursor.getString(cursor.getColumnIndexOrThrow("settingContent"))
                            this.settingType =
                                cursor.getString(cursor.getColumnIndexOrThrow("settingType"))
                            this.settingTypeVersionKey =
                                cursor.getString(cursor.getColumnIndexOrThrow("settingTypeVersionKey"))
                            this.settingVersion =
                                cursor.getString(cursor.getColumnIndexOrThrow("settingVersion"))
                            this.sha256 =
                                cursor.getString(cursor.getColumnIndexOrThrow("sha256"))
                            this.resourceVersion =
                                cursor.getString(cursor.getColumnIndexOrThrow("resourceVersion"))
                        }
                        list.add(entity)
                        cursor.moveToNext()
                    }
                    cursor.close()
                }
                // Logs the whole list, which prints as null when there were no rows.
                LogUtil.xLogE("OtaResourceDAO.queryOtaResource result --> " + list)
            } catch (e: Exception) {
                LogUtil.eAiDEX("queryOtaResource error --> " + e.message)
            } finally {
                cursor?.close()
            }
            return@withContext list
        }
    }

    /**
     * Writes the whole batch as one all-or-nothing transaction.
     */
    suspend fun insertOtaResourceList(entityList:List<OtaResourceEntity>): Unit? {
        return withContext(Dispatchers.IO) {
            val db = DBManager.writableDatabase
            try {
                // Starting the transaction first lets all the inserts commit together when
                // endTransaction runs.
                db?.beginTransaction()
                entityList.forEach {
                    if (it != null) {
                        insert(db, it)
                    }
                }
                // Reached only if no insert threw; when one does, this is skipped and
                // endTransaction rolls back the whole batch, e.g. a failure on the third of five
                // rows leaves none of them stored.
                db?.setTransactionSuccessful()
            } catch (e: Exception) {
                LogUtil.eAiDEX("insertOtaResourceList error" + e.message)
            } finally {
                // Commits if the batch was marked successful and rolls back otherwise; it runs
                // after the catch, so it also ends the transaction after a logged error.
                db?.endTransaction()
            }
        }
    }

    /**
     * Copies all twelve entity fields into one row, including idx, so the stored key is the
     * caller's value and not one chosen by SQLite.
     */
    private fun insert(db: SQLiteDatabase?, entity: OtaResourceEntity) {
        val values = ContentValues().apply {
            put("idx", entity.idx)
            put("settingTypeVersionKey", entity.settingTypeVersionKey)
            put("settingVersion", entity.settingVersion)
            put("localFilePath", entity.localFilePath)
            put("settingContent", entity.settingContent)
            put("sha256", entity.sha256)
            put("ossFileUrl", entity.ossFileUrl)
            put("settingType", entity.settingType)
            put("version", entity.version)
            put("fileType", entity.fileType)
            put("aidexVersion", entity.aidexVersion)
            put("resourceVersion", entity.resourceVersion)
        }
        // With CONFLICT_REPLACE, a row that collides with an existing one on a unique or primary
        // key deletes the old row and stores this one, so saving an entity again overwrites it
        // instead of failing.
        db?.insertWithOnConflict(
            "OtaResourceEntity",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Deletes every row whose resourceVersion is neither curVersion nor oldVersion, and also every
     * row with no resourceVersion.
     */
    suspend fun removeOthers(curVersion:String, oldVersion:String): Any? {
        // The value handed back is the try expression's value: the row count from delete, or null
        // when the database handle is null.
        return withContext(Dispatchers.IO) {
            try {
                val db = DBManager.writableDatabase
                // There is no finally here because delete opens no cursor that would need closing.
                db?.delete(
                    "OtaResourceEntity",
                    "(resourceVersion != ? AND resourceVersion != ?) OR resourceVersion IS NULL",
                    arrayOf(
                        curVersion,oldVersion
                    )
                )
            } catch (e: Exception) {
                // A failed delete is only logged; the table is left as SQLite leaves it and the
                // caller gets no exception.
                LogUtil.eAiDEX("removeOthers error" + e.message)
            }
        }
    }

}
