package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.net.http.RequestCallback
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import org.json.JSONObject

/**
 * Handles the account auth response and stores the returned token on success.
 */
class AccountAuthCallback(private val callback: OperationCallback?) :
    RequestCallback {
    /**
     * A null result invokes no callback at all, and a body that is not JSON makes the JSONObject
     * constructor throw.
     */
    override fun onSuccess(result: String?) {
        if (result != null) {
            LogUtil.eAiDEX(result)
            val json = JSONObject(result)
            // The token is stored and onSuccess called only when the outer code is 1 and the
            // nested data.code is 200.
            if (json.optInt("code") == 1) {
                val dataJson: JSONObject? = json.optJSONObject("data")
                if (dataJson != null) {
                    if (dataJson.optInt("code") == 200) {
                        val token: String = dataJson.optString("data")
                        //update token when get 200
                        SharedPreferencesUtils.instance()
                            .putStringParam("author.token", token)
                        callback?.onSuccess()
                    } else {
                        callback?.onFailure(4)
                    }
                } else {
                    callback?.onFailure(3)
                }
            } else {
                callback?.onFailure(3)
            }
        }
    }

    /**
     * Every transport failure is reported as 1; the original code and msg are dropped.
     */
    override fun onFailure(code: Int, msg: String?) {
        callback?.onFailure(1)
        LogUtil.dAiDEX("CGM_LOG --> init fail, network unavailable")
    }
}
