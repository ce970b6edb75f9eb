package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.net.http.RequestCallback
import org.json.JSONObject

class DeviceAuthCallback(private val callback: OperationCallback) :
    RequestCallback {
    /**
     * Any response without outer code 1 and nested data.code 200 is reported as 117; a null result
     * reports nothing.
     */
    override fun onSuccess(result: String?) {
        if (result != null) {
            val json = JSONObject(result)
            if (json.optInt("code") == 1) {
                val dataJson: JSONObject? = json.optJSONObject("data")
                if (dataJson != null) {
                    if (dataJson.optInt("code") == 200) {
                        callback.onSuccess()
                    } else {
                        callback.onFailure(117)
                    }
                } else {
                    callback.onFailure(117)
                }
            } else {
                callback.onFailure(117)
            }
        }
    }

    /**
     * Transport failures are reported as 118, apart from the 117 of a rejected response.
     */
    override fun onFailure(code: Int, msg: String?) {
        callback.onFailure(118)
    }
}
