package com.talmeria.xlib.db

import android.content.ContentValues
import android.os.SystemClock
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.util.LogUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * etys serves only for the size check and the log count; rows are chosen by the frontRecordId in
 * each JSON object. A size mismatch returns false before anything is written.
 */
suspend fun updateCgmUploadStates(etys: MutableList<CGMHistoryEntity>, cgmJsArr: JSONArray): Boolean {
    if (etys.size != cgmJsArr.length()) {
        return false
    }
    var result = true
    var start = SystemClock.elapsedRealtime()        //开机到现在的在时间
    val db = DBManager.writableDatabase ?: return false
    db.beginTransaction()
    try {
        for (i in 0 until cgmJsArr.length()) {
            // A non-object element throws here, so the whole batch rolls back and false is
            // returned.
            var b = cgmJsArr.get(i) as JSONObject
            val values = ContentValues()
            val cgmId = b.optString("cgmRecordId")
            val frontId = b.optString("frontRecordId")
            val autoId = b.optLong("autoIncrementColumn")
            values.put("briefUploadState", 2)
            values.put("rawUploadState", 2)
            values.put("cgmRecordId", cgmId)
            values.put("autoIncrementColumn", autoId)
            db.update("CGMHistoryEntity", values, "frontRecordId=?", arrayOf(frontId))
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
