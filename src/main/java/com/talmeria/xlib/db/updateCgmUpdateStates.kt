package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.util.LogUtil

/**
 * Sets uploadState to 2 on every row sharing each frontRecordId, in one transaction. Returns false
 * when there is no database or any update throws, and then nothing is committed.
 */
suspend fun updateCgmUpdateStates(etys: MutableList<CGMHistoryEntity>): Boolean {
    var result = true
    var start = SystemClock.elapsedRealtime()        //开机到现在的在时间
    val db: SQLiteDatabase = DBManager.writableDatabase ?: return false
    db.beginTransaction()
    try {
        for (ety in etys) {
            val contentValues = ContentValues()
            contentValues.put("uploadState", 2)
            db.update(
                "CGMHistoryEntity", contentValues, "frontRecordId=?",
                arrayOf(ety.frontRecordId)
            )
        }
        db.setTransactionSuccessful()
        val now = SystemClock.elapsedRealtime()
        val duration = now - start
        LogUtil.d("更新数据 ${etys.size}条 耗时${duration}")
    } catch (e: Exception) {
        result = false
    } finally {
        db.endTransaction()
    }
    return result
}
