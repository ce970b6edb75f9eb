/*
 * Collects pending CGM history, calibration and sensor records, wraps each record's fields in
 * JSON, encrypts most payloads with AesUtil, and posts them to upload URLs taken from Config. Each
 * upload method switches to Dispatchers.IO, builds a body of the form {"list": [...]} and hands it
 * to HttpUtil.postAsync. The response is parsed in a callback, and only an outer "code" of 1
 * together with an inner data "code" of 200 counts as success. Only then does a coroutine on
 * CGMManager.mainScope record the new state through HistoryDAO or TransmitterDAO. For the CN area,
 * a successful history upload then calls updateCgmHistory.
 */
package com.talmeria.xlib.service

import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.Config
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.net.http.HttpUtil
import com.talmeria.xlib.net.http.RequestCallback
import com.talmeria.xlib.util.LogUtil
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DataUploadUtil {
    /**
     * The trailing Z pattern writes a numeric zone offset with no colon, such as +0800, right
     * after the seconds.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH)

    /**
     * The result is Unit? because the let block is skipped, giving null, when the pending-data
     * query throws.
     */
    suspend fun uploadCgmHistory(): Unit? = withContext(Dispatchers.IO) {
        getNeedUploadCgmData()?.let {
            // An empty list sends no request, and it also keeps the it[0] and it[it.size-1]
            // lookups in the log line below from throwing.
            if (it.isEmpty()) {
                return@let
            }

            val requestJson = JSONObject()
            val historyArray = JSONArray()
            try {
                for (history in it) {
                    val data = JSONObject()
                    val objJson = JSONObject()

                    // These fields are never posted in clear; they only feed the encrypted "data"
                    // string. Glucose, raw values and app time are converted to strings first.
                    data.put("timeOffset", history.timeOffset)
                    data.put("glucose", history.glucose.toString())
                    data.put("status", history.status)
                    data.put("quality", history.quality)
                    data.put("glucoseIsValid", history.glucoseIsValid)
                    data.put("rawOne", history.rawOne.toString())
                    data.put("rawTwo", history.rawTwo.toString())
                    data.put("rawVc", history.rawVc.toString())
                    data.put("rawIsValid", history.rawIsValid)
                    data.put("appTime", history.appTime.toString())
                    data.put("appTimeZone", history.appTimeZone.toString())
                    data.put("eventWarning", history.eventWarning)
                    data.put("frontRecordId", history.frontRecordId)
                    data.put("deviceStatus", history.deviceStatus)
                    data.put("appCreateTime", history.appCreateTime)
                    data.put("dstOffset", history.dstOffset)
                    data.put("sensorId", history.sensorId)

                    // The ciphertext is stored back on the entity before it is posted, so the same
                    // entity objects later passed to HistoryDAO carry the sent payload.
                    history.data = AesUtil.encrypt(data.toString().toByteArray())

                    objJson.put("deviceSn", history.deviceSn)
                    objJson.put("data", history.data)
                    objJson.put("sensorId", history.sensorId)
                    historyArray.put(objJson)
                }

                // Logs the first and last timeOffset of the batch. This relies on the list order
                // returned by the DAO query.
                LogUtil.eAiDEX("Upload history --> timeOffset: ${it[0].timeOffset} - ${it[it.size-1].timeOffset}")
                requestJson.putOpt("list", historyArray)
                val json = requestJson.toString()
                // postAsync returns at once, so withContext finishes before the server answers;
                // all state changes happen later in the callback.
                HttpUtil.postAsync(Config.cgmUploadUrl, json, object: RequestCallback {

                    override fun onSuccess(body: String?) {
                        body?.let { stringBody ->
                            val obj = JSONObject(stringBody)
                            // Success is nested: the outer code must be 1 and the inner data
                            // object's code must be 200.
                            if (obj.optInt("code") == 1) {
                                obj.optJSONObject("data")?.let { dataObj ->
                                    if (dataObj.optInt("code") == 200) {
                                        // The id array returned by the server is passed with the
                                        // local list, so HistoryDAO can decide which rows to mark
                                        // as uploaded.
                                        dataObj.optJSONArray("data")?.let { ids ->
                                            CGMManager.mainScope.launch {
                                                // The upload state is written first, and only then,
                                                // for the CN area, is the smoothing update sent.
                                                HistoryDAO.updateCgmUploadStates(it, ids)
                                                if (Config.CUSTOMER == Config.Area.CN) {
                                                    updateCgmHistory()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failed request changes no stored state here.
                    override fun onFailure(code: Int, body: String?) {

                    }
                })

            } catch (e: JSONException) {
                // JSONObject.put throws JSONException for NaN or infinite numbers, so a single bad
                // record aborts the whole batch before anything is posted.
                e.printStackTrace()
            }
        }

    }

    /**
     * Sends smoothed values for stored records. Its payload holds only timeOffset, smooth and
     * smoothState.
     */
    suspend fun updateCgmHistory(): Unit? = withContext(Dispatchers.IO) {
        getNeedUpdateCgmData()?.let {
            if (it.isEmpty()) return@let

            val requestJson = JSONObject()
            val historyArray = JSONArray()
            try {
                for (history in it) {
                    val objJson = JSONObject()
                    val data = JSONObject()
                    data.put("timeOffset", history.timeOffset)
                    data.put("smooth", history.smooth)
                    data.put("smoothState", history.smoothState)

                    history.data = AesUtil.encrypt(data.toString().toByteArray())
                    // cgmRecordId and autoIncrementColumn are sent in clear beside the encrypted
                    // payload.
                    objJson.put("cgmRecordId", history.cgmRecordId)
                    objJson.put("data", history.data)
                    objJson.put("autoIncrementColumn", history.autoIncrementColumn)
                    historyArray.put(objJson)
                }

                LogUtil.eAiDEX("Update history --> timeOffset: ${it[0].timeOffset} - ${it[it.size-1].timeOffset}")
                requestJson.putOpt("list", historyArray)
                val json = requestJson.toString()
                HttpUtil.postAsync(Config.cgmUpDateUrl, json, object: RequestCallback {

                    override fun onSuccess(body: String?) {
                        body?.let { stringBody ->
                            val obj = JSONObject(stringBody)
                            if (obj.optInt("code") == 1) {
                                obj.optJSONObject("data")?.let { dataObj ->
                                    if (dataObj.optInt("code") == 200) {
                                        CGMManager.mainScope.launch {
                                            // Unlike the history upload, success marks the whole
                                            // queried list, since no id array is read from the
                                            // response.
                                            HistoryDAO.updateCgmUpdateStates(it)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(code: Int, body: String?) {

                    }
                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * A thrown query returns null instead of an empty list, so the caller's let block is skipped
     * and its result is null.
     */
    private suspend fun getNeedUpdateCgmData() : MutableList<CGMHistoryEntity>? {
        return try {
            HistoryDAO.queryNeedUpdateCgmHistory().toMutableList()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }


    /**
     * This is the same null-on-exception pattern, used for the history upload query.
     */
    private suspend fun getNeedUploadCgmData() : MutableList<CGMHistoryEntity>? {
        return try {
            HistoryDAO.queryNeedUploadCgmHistory().toMutableList()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * It follows the same flow as uploadCgmHistory, but for calibration records, and the batch is
     * logged by index before encryption.
     */
    suspend fun uploadCalHistory(): Unit? = withContext(Dispatchers.IO) {
        getNeedUploadCalData()?.let {
            if (it.isEmpty()) {
                return@let
            }
            LogUtil.localAndInner("Upload cal --> index: ${it[0].index} - ${it[it.size-1].index}")
            val requestJson = JSONObject()
            val calArray = JSONArray()
            try {
                for (cal in it) {
                    val objCal = JSONObject()
                    objCal.put("index", cal.index)
                    objCal.put("timeOffset", cal.timeOffset)
                    objCal.put("cf", cal.cf)
                    objCal.put("offset", cal.offset)
                    objCal.put("referenceGlucose", cal.referenceGlucose)
                    objCal.put("isValid", cal.isValid)
                    objCal.put("index", cal.index)
                    objCal.put("appTime", cal.appTime.toString())
                    objCal.put("appTimeZone", cal.appTimeZone.toString())
                    // The encrypted string is made from objCal as it stands at this point. The
                    // same object then gets deviceSn, data and sensorId added, so each posted
                    // element carries both the plaintext calibration fields and their encrypted
                    // copy.
                    cal.data = AesUtil.encrypt(objCal.toString().toByteArray())

                    objCal.put("deviceSn", cal.deviceSn)
                    objCal.put("data", cal.data)
                    objCal.put("sensorId", cal.sensorId)
                    calArray.put(objCal)
                }
                requestJson.putOpt("list", calArray)
                val json = requestJson.toString()
                // This is also asynchronous, so the method returns before any upload state is
                // written.
                HttpUtil.postAsync(Config.calUploadUrl, json, object: RequestCallback {

                    override fun onSuccess(body: String?) {
                        body?.let { stringBody ->
                            val obj = JSONObject(stringBody)
                            if (obj.optInt("code") == 1) {
                                obj.optJSONObject("data")?.let { dataObj ->
                                    if (dataObj.optInt("code") == 200) {
                                        CGMManager.mainScope.launch {
                                            // On success, every record from the query is marked
                                            // through updateCalUploadStates.
                                            HistoryDAO.updateCalUploadStates(it)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(code: Int, body: String?) {

                    }
                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Exceptions become null here, which makes uploadCalHistory skip the batch.
     */
    private suspend fun getNeedUploadCalData() : MutableList<CalibrateEntity>? {
        return try {
            HistoryDAO.queryNeedUploadCalHistory().toMutableList()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Posts one sensor record directly, with no DAO read and no encryption of the body.
     */
    suspend fun uploadSensorInfo(entity: SensorEntity) {
        withContext(Dispatchers.IO) {
            val obj = JSONObject()
            obj.put("startUpTimeZone", entity.timezone)
            // When sensorStartTime is null, org.json's put with a null value removes the key, so
            // "sensorStartUp" is left out of the body.
            obj.put("sensorStartUp", entity.sensorStartTime?.time)
            obj.put("deviceSn", entity.deviceSn)
            // smoothVersion is sent only for the CN area.
            if (Config.CUSTOMER == Config.Area.CN) {
                obj.put("smoothVersion", entity.smoothVersion)
            }
            obj.put("sensorId", entity.sensorId)

            val json = obj.toString()
            LogUtil.eAiDEX("Upload sensor info --> $json")
            HttpUtil.postAsync(Config.sensorUploadUrl, json, object : RequestCallback {

                override fun onSuccess(body: String?) {
                    body?.let { stringBody ->
                        val resObj = JSONObject(stringBody)
                        if (resObj.optInt("code") == 1) {
                            resObj.optJSONObject("data")?.let { dataObj ->
                                if (dataObj.optInt("code") == 200) {
                                    CGMManager.mainScope.launch {
                                        // The in-memory entity of the default transmitter gets
                                        // uploadState 2 only when the DAO update returns true.
                                        if (TransmitterDAO.updateSensorUploadStates(entity)) {
                                            TransmitterManager.instance().default?.entity?.let {
                                                it.uploadState = 2
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Failures are ignored, so the sensor's stored upload state stays as it was.
                override fun onFailure(code: Int, body: String?) {

                }
            })
        }
    }
}
