/*
 * Restores a device model's glucose state from the database and decides, from runs of error
 * readings, whether the sensor must be replaced. initDeviceStatus runs on the IO dispatcher. It
 * copies in the newest valid reading if that reading is under five minutes old. Then it either
 * re-raises a stored replace flag or reloads error offsets from the saved checkpoint.
 * checkDeviceErrorStatus appends error offsets from each new batch of history. Both feed the
 * shared tempErrorList into checkErrorList, which scans 100-entry windows and can raise
 * SENSOR_STATUS_REPLACE_1.
 */
package com.talmeria.xlib.ble.device

import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.state.StatesManager
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import com.talmeria.xlib.util.toHistoryDate
import com.microtechmd.blecomm.parser.AidexXHistoryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeviceInitializationTool {
    /**
     * Error time offsets gathered for the current sensor. initDeviceStatus clears it,
     * checkDeviceErrorStatus grows it, and checkErrorList cuts it to its last 100 entries. It
     * lives in a singleton object, so every DeviceModel passed in shares it.
     */
    private var tempErrorList:MutableList<Int> = mutableListOf()

    /**
     * 根据最新历史数据初始化设备状态，并检查是否需要更换传感器
     */
    suspend fun initDeviceStatus(model: DeviceModel) {
        withContext(Dispatchers.IO){
            tempErrorList.clear()
            // Without a sensorId nothing is loaded or checked, and the list stays empty.
            val sensorId = model.entity.sensorId ?: return@withContext
            val historyEntity =
                HistoryDAO.queryTheLastValidHistory(sensorId)
            if (historyEntity != null && model.entity.sensorStartTime != null) {
                // 获取最新一条 数据
                val lastHistoryTime = toHistoryDate(
                    historyEntity.timeOffset,
                    model.entity.sensorStartTime!!
                )
                // 如果最新数据在五分钟内，算为有效
                if (System.currentTimeMillis() - lastHistoryTime.time < 5 * 60 * 1000) {
                    // Reached only when the reading is less than 300,000 ms old. Otherwise the
                    // model's glucose fields keep whatever they held before.
                    model.isHistoryValid = true
                    model.lastHistoryTime = lastHistoryTime
                    model.glucose = historyEntity.glucose?.toFloat()
                    model.glucoseLevel =
                        model.getGlucoseLevel(historyEntity.glucose?.toFloat())
                }
            }
            val needReplaceInfo = model.entity.needReplaceInfo
            // A stored flag means an earlier scan already found a match, so the error list is not
            // rescanned. The replace state is set only when the flag's first value is true.
            if (needReplaceInfo != null) {
                // 需要替换
                if (needReplaceInfo.first) {
                    StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_REPLACE_1))
                }
            } else {
                // 从上次检查过的位置开始查询错误数据，再进行一下判断
                val index =
                    SharedPreferencesUtils.instance().getIntegerParam(
                        "already.check.index-$sensorId",
                        0
                    )
                // The saved value is the beginTime written by checkErrorList, passed here as the
                // query's starting point. Without a saved value the start is 0.
                val errorList =
                    HistoryDAO.queryErrorTimeOffsetById(sensorId, index)
                tempErrorList.addAll(errorList)
                checkErrorList(tempErrorList, model)
            }
        }
    }

    /**
     * 记录状态为错误的历史数据，并检查是否需要更换传感器
     */
    fun checkDeviceErrorStatus(
        model: DeviceModel,
        list: List<AidexXHistoryEntity>
    ) {
        var needNewCheck = false
        // Only entries with status 2 count as errors. A batch with none skips the scan.
        list.forEach { history ->
            if (history.status == 2) {
                needNewCheck = true
                tempErrorList.add(history.timeOffset)
            }
        }
        if (needNewCheck) {
            checkErrorList(tempErrorList, model)
        }
    }

    /**
     * 若有 100 条错误数据的时间偏移跨度不超过 120，则标记为需要更换传感器
     */
    fun checkErrorList(errorTimeOffsetList: MutableList<Int>, deviceModel: DeviceModel) {
        if (errorTimeOffsetList.size > 99) {
            // Window i covers entries i..i+99. With 150 entries, i runs from 0 to 50, and the last
            // window covers entries 50..149. With 99 or fewer entries nothing is scanned.
            for (i in 0 until (errorTimeOffsetList.size - 99)) {
                val beginTime = errorTimeOffsetList[i]
                val endTimeIndex = i.plus(99)
                // For example, offsets 1000 and 1110 at the two ends of a window give a span of
                // 110. That is no more than 120, so the sensor is flagged, with 1110 stored as the
                // second value of needReplaceInfo.
                val endTime = errorTimeOffsetList[endTimeIndex]
                // 保持连续
                if (endTime - beginTime <= 120) {
                    deviceModel.entity.needReplaceInfo = Pair(true, endTime)
                    StatesManager.setState(
                        SensorStatusEntity(
                            state = SensorStatus.SENSOR_STATUS_REPLACE_1
                        )
                    )
                    LogUtil.eAiDEX("Need replace begin $endTime")
                    // Stops at the first matching window, so the checkpoint step below does not
                    // run.
                    break
                }
                // On the last window, if it did not match, only the final 100 entries stay in
                // tempErrorList. That window's first offset is saved under the sensor's key, where
                // initDeviceStatus reads it back.
                if (i == errorTimeOffsetList.size - 100) {
                    // 保存搜索到的位置，下次不用重复搜索
                    tempErrorList = errorTimeOffsetList.subList(i, errorTimeOffsetList.size)
                    SharedPreferencesUtils.instance()
                        .putIntegerParam("already.check.index-${deviceModel.entity.sensorId}", beginTime)
                }
            }
        }
    }
}
