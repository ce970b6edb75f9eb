package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.util.LogUtil
import com.microtechmd.blecomm.parser.AidexXRawHistoryEntity

/**
 * Only updates existing history rows of the default transmitter's sensor, matched by timeOffset,
 * and never inserts. Returns true even with no default transmitter or no matching rows, since the
 * empty transaction still commits.
 */
suspend fun updateCgmRawHistoryList(list: MutableList<AidexXRawHistoryEntity>): Boolean {
    LogUtil.eAiDEX("updateCgmRawHistoryList ${list.size}")
    var result = false
    var db: SQLiteDatabase? = null
    try {
        db = DBManager.writableDatabase
        if (db != null) {
            LogUtil.eAiDEX("updateCgmRawHistoryList db not null")
            db.beginTransaction()
            var model = TransmitterManager.instance().getDefault()
            if (model != null) {
                LogUtil.eAiDEX("updateCgmRawHistoryList default not null")
                val cvs: MutableList<ContentValues> = ArrayList()
                val sensorId = model.entity.sensorId
                for (entity: AidexXRawHistoryEntity in list) {
                    val contentValues = ContentValues()
                    // updateCgmUploadStates later moves this state to 2.
                    contentValues.put("rawUploadState", 1)
                    contentValues.put("rawIsValid", entity.isValid)
                    // A null reading becomes the text "null", which queryTheLastValidHistory reads
                    // back as null.
                    contentValues.put("rawOne", HistoryDAO.aesEncrypt(entity.i1.toString()))
                    contentValues.put("rawTwo", HistoryDAO.aesEncrypt(entity.i2.toString()))
                    contentValues.put("rawVc", HistoryDAO.aesEncrypt(entity.vc.toString()))
                    cvs.add(contentValues)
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
