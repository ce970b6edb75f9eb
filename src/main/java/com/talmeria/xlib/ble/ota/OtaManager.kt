package com.talmeria.xlib.ble.ota

import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.sp.SPKey
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import org.json.JSONObject

const val AIDEX_VERSION = "X"
const val INITIALIZATION_MTU_VALUE = 10 + 237

fun Int.toHexString(): String {
    if (this == 0) {
        return "0"
    }

    val sb = StringBuilder()
    var value = this
    while (value != 0) {
        sb.append("0123456789abcdef"[value and 0xf])
        // The unsigned shift lets negative values end the loop: -1 gives "ffffffff".
        value = value ushr 4
    }

    return sb.reverse().toString()
}

/**
 * Keeps the firmware information that the transmitter reports around a new sensor (SPKey.OTA_INFO)
 * until it has the boot version.
 */
class OtaManager private constructor() {
    private var hasDoNewSensor = false

    fun setHasDoNewSensor(done: Boolean) {
        hasDoNewSensor = done
    }

    /** True while stored OTA information still lacks the boot version. */
    fun needCheckOtaVersion(): Boolean {
        val info = SharedPreferencesUtils.instance().getStringParam(SPKey.OTA_INFO, "")
        return info.isNotEmpty() && !JSONObject(info).has("bootNewVersion")
    }

    /** Once complete after a new sensor, the stored information is logged and released. */
    fun uploadOtaInfo() {
        val info = SharedPreferencesUtils.instance().getStringParam(SPKey.OTA_INFO, "")
        if (!hasDoNewSensor || info.isEmpty()) return
        LogUtil.xLogE("OTA info --> $info")
        SharedPreferencesUtils.instance().removeOne(SPKey.OTA_INFO)
        hasDoNewSensor = false
    }

    companion object {
        private val instance = OtaManager()

        fun instance() = instance
    }
}
