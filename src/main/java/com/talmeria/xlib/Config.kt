/*
 * Builds the HTTP endpoint URLs used for authorization and uploads. Each getter joins three parts
 * on every access: a base host chosen from the area or a system property, a fixed middle path, and
 * an endpoint path.
 */
package com.talmeria.xlib

object Config {
    /**
     * Fixed at GRX, so the default host is used unless the system property is set.
     */
    val CUSTOMER: Area = Area.GRX

    /**
     * Each path starts with a slash and is appended after "platform/sdk-client", for example
     * giving "…platform/sdk-client/authorization".
     */
    private var ACCOUNT_AUTHORIZATION = "/authorization"
    private var DEVICE_AUTHORIZATION = "/verificationAuthority"
    private var CGM_HISTORY_UPLOAD = "/saveCgmRecordData"
    private var CAL_HISTORY_UPLOAD = "/saveCalibrationData"
    private var SENSOR_INFO_UPLOAD = "/saveSensorInfo"
    private var CGM_HISTORY_UPDATE = "/updateCgmRecordForSmooth"

    val baseUrl: String
        get() {
            // Only CN has its own host; every other area shares the default.
            // The system property "xlib.server" points the SDK at another server.
            var url = System.getProperty("xlib.server") ?: when (CUSTOMER) {
                Area.CN -> "https://glucose-cn.example/api/"
                else -> "https://glucose.example/api/"
            }
            // The middle path is appended to the override too, with nothing in between, so an
            // override value should end with a slash.
            url += middleUrl
            return url
        }

    val accountAuthorizationUrl: String
        get() {
            return baseUrl + ACCOUNT_AUTHORIZATION
        }

    val deviceAuthorizationUrl: String
        get() {
            return baseUrl + DEVICE_AUTHORIZATION
        }

    val cgmUploadUrl: String
        get() {
            return baseUrl + CGM_HISTORY_UPLOAD
        }

    val cgmUpDateUrl: String
        get() {
            return baseUrl + CGM_HISTORY_UPDATE
        }

    val sensorUploadUrl: String
        get() {
            return baseUrl + SENSOR_INFO_UPLOAD
        }

    val calUploadUrl: String
        get() {
            return baseUrl + CAL_HISTORY_UPLOAD
        }

    private val middleUrl: String
        get() {
            return "platform/sdk-client"
        }

    /**
     * Only CN changes the host; all other areas share the default.
     */
    enum class Area {
        CN, LINX_AI, SINGAPORE, MEXICO, LINX, GRX
    }
}
