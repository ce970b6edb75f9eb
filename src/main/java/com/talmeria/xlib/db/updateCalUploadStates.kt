package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.util.LogUtil

/**
 * Sets uploadState to 2 on each calibration row matched by sensorId and calIndex, all in one
 * transaction. Returns false when there is no database or any update throws, and then nothing is
 * committed.
 */
suspend fun updateCalUploadStates(data: MutableList<CalibrateEntity>): Boolean {
    var result = true
    var start = SystemClock.elapsedRealtime()        //开机到现在的在时间
    val db: SQLiteDatabase = DBManager.writableDatabase ?: return false
    db.beginTransaction()
    try {
        for (cal: CalibrateEntity in data) {
            val contentValues = ContentValues()
            contentValues.put("uploadState", 2)
            db.update(
                "CalibrateEntity", contentValues, "sensorId=? and calIndex=?",
                arrayOf(cal.sensorId, "" + cal.index)
            )
        }
        db.setTransactionSuccessful()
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
