package com.talmeria.xlib.db

/**
 * 按deviceSn和sensorId查询所有glucose，按timeOffset排序
 * @return 返回glucose的array，没有数据时返回空数组
 */
internal fun queryHistoryBySn(deviceSn: String, sensorId: String): FloatArray {
    val glucoseList = ArrayList<Float>()

    // If the database is unavailable, nothing is read and an empty array is returned.
    DBManager.writableDatabase?.let { db ->
        db.rawQuery(
            "SELECT glucose FROM CGMHistoryEntity WHERE deviceSn = ? and sensorId = ? order by timeOffset",
            arrayOf(deviceSn, sensorId)
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Index 0 is glucose, the only selected column.
                glucoseList.add(cursor.getFloat(0))
            }
        }
    }

    return glucoseList.toFloatArray()
}
