/*
 * Creates and migrates the local SQLite schema for four tables holding CGM history readings,
 * transmitters, calibrations and OTA resources. onCreate builds each table with IF NOT EXISTS, and
 * onUpgrade adds columns that an older schema lacks, checking each one first with isColumnExists.
 * SQLiteOpenHelper decides which of the two to call by comparing the stored schema version with
 * the version passed to the constructor.
 */
package com.talmeria.xlib.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.talmeria.xlib.util.LogUtil

class DBHelper(
    context: Context, name: String?,
    factory: SQLiteDatabase.CursorFactory?, version: Int
) :
    SQLiteOpenHelper(context, name, factory, version) {
    override fun onCreate(db: SQLiteDatabase) {
        // frontRecordId uses ON CONFLICT REPLACE, so inserting a reading whose frontRecordId
        // already exists deletes the old row and inserts the new one with a fresh idx, rather than
        // failing.
        db.execSQL("create table IF NOT EXISTS CGMHistoryEntity(idx integer primary key autoincrement,autoIncrementColumn INTEGER,briefUploadState INTEGER,rawUploadState INTEGER,uploadState INTEGER,eventWarning INTEGER,cgmRecordId TEXT,deviceSn TEXT,quality TEXT,sensorId TEXT,appTime TEXT,deviceTimeStamp TEXT,appCreateTime TEXT,timeZone TEXT,dstOffset TEXT,glucose INTEGER,smooth REAL,smoothState INTEGER,deviceStatus INTEGER,glucoseIsValid INTEGER,rawIsValid INTEGER,timeOffset INTEGER,status INTEGER,rawOne TEXT,rawTwo TEXT,rawVc TEXT,frontRecordId TEXT UNIQUE ON CONFLICT REPLACE,data TEXT,other TEXT)")
        // There is one row per deviceSn: saving a transmitter with a known serial replaces the
        // earlier row.
        db.execSQL("create table IF NOT EXISTS TransmitterEntity(idx integer primary key autoincrement,uploadState INTEGER,deviceKey TEXT,deviceMac TEXT,sensorId TEXT,deviceSn TEXT UNIQUE ON CONFLICT REPLACE,userId TEXT,version TEXT,deviceName TEXT,other TEXT,deviceModel INTEGER,sensorLifeTime INTEGER,sensorStartTime TEXT,timezone TEXT,briefIndex INTEGER,rawIndex INTEGER,needReplace INTEGER,needReplaceTimeOffset INTEGER,smoothVersion TEXT,calIndex INTEGER)")
        // A repeated calibrationId replaces the stored calibration instead of adding a second row.
        db.execSQL("create table IF NOT EXISTS CalibrateEntity(idx integer primary key autoincrement,calibrationId TEXT UNIQUE ON CONFLICT REPLACE,deviceSn TEXT,sensorId TEXT,referenceGlucose INTEGER,cf REAL,offset REAL,isValid INTEGER,calIndex INTEGER,timeOffset INTEGER,appTime TEXT,timeZone TEXT,dstOffset INTEGER,uploadState INTEGER,deviceTimeStamp INTEGER,data TEXT,other TEXT)")
        // One row is kept per settingTypeVersionKey, and a later insert with the same key
        // overwrites it.
        db.execSQL("create table IF NOT EXISTS OtaResourceEntity(idx integer primary key autoincrement,settingTypeVersionKey TEXT UNIQUE ON CONFLICT REPLACE,settingVersion TEXT,localFilePath TEXT,settingContent TEXT,sha256 TEXT,ossFileUrl TEXT,settingType TEXT,version TEXT,fileType INTEGER,aidexVersion TEXT,resourceVersion TEXT)")
        LogUtil.eAiDEX("db onCreate finish")
    }

    /**
     * oldVersion and newVersion are not read. Each column is added only when it is missing, so the
     * same steps work from any older schema and can run again without duplicate-column errors.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.eAiDEX("db onUpgrade")
        try {
            if (!isColumnExists(db, "CGMHistoryEntity", "appCreateTime")) {
                LogUtil.eAiDEX("ALTER TABLE CGMHistoryEntity ADD COLUMN appCreateTime TEXT")
                db.execSQL("ALTER TABLE CGMHistoryEntity ADD COLUMN appCreateTime TEXT")
            }
            if (!isColumnExists(db, "TransmitterEntity", "smoothVersion")) {
                LogUtil.eAiDEX("ALTER TABLE TransmitterEntity ADD COLUMN smoothVersion TEXT")
                db.execSQL("ALTER TABLE TransmitterEntity ADD COLUMN smoothVersion TEXT")
            }
            if (!isColumnExists(db, "TransmitterEntity", "timezone")) {
                LogUtil.eAiDEX("ALTER TABLE TransmitterEntity ADD COLUMN timezone TEXT")
                db.execSQL("ALTER TABLE TransmitterEntity ADD COLUMN timezone TEXT")
            }
        } catch (e: Exception) {
            // Errors are only logged, so one failing ALTER skips the checks after it and onUpgrade
            // still returns normally.
            LogUtil.eAiDEX("onUpgrade err:" + e.message)
        }
    }

    /**
     * The column names of the live table are compared case-sensitively, and the scan stops at the
     * first match. An unknown table yields no rows and returns false.
     */
    private fun isColumnExists(
        database: SQLiteDatabase,
        tableName: String,
        columnName: String
    ): Boolean {
        var cursor: Cursor? = null
        return try {
            // Each row of table_info describes one column; its "name" field holds the column name
            cursor = database.rawQuery("PRAGMA table_info($tableName)", null)
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                    if (columnName == name) {
                        return true
                    }
                }
            }
            false
        } finally {
            // This runs on the early return true as well, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close()
            }
        }
    }
}
