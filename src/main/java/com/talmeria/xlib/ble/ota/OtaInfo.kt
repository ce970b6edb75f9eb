/*
 * Holds one firmware-update record as nullable, mutable fields and derives from it a smaller
 * record for upload that carries only eight of them.
 */
package com.talmeria.xlib.ble.ota

data class OtaInfo(
        var result: String? = null,
        var appTime: String? = null,
        var remark: String? = null,
        var sn: String? = null,
        var oldVersion: String? = null,
        var aidexVersion: String? = null,
        var appTimeZone: String? = null,
        var newVersion: String? = null,
        var needOta: Boolean? = null,
        var otaWriteRet: Boolean? = null,
        var needDpu: Boolean? = null,
        var appOldVersion: String? = null,
        var appNewVersion: String? = null,
        var bootOldVersion: String? = null,
        var bootNewVersion: String? = null,
        var dpOldVersion: String? = null,
        var dpNewVersion: String? = null,
        var canUpload: Boolean? =null
) {

    /**
     * Copies the eight shared fields by name. The three Boolean flags and six per-component
     * versions are left out, and later reassignments on this object do not change the returned
     * copy.
     */
    fun getUpdateInfo(): OtaUploadInfo {
        return OtaUploadInfo(
                result = result, appTime = appTime, remark = remark, sn = sn, oldVersion = oldVersion, aidexVersion = aidexVersion, appTimeZone = appTimeZone, newVersion = newVersion
        )
    }

    /**
     * Its field names match eight of the outer class's fields, so getUpdateInfo maps them one to
     * one.
     */
    data class OtaUploadInfo(
            var result: String? = null,
            var appTime: String? = null,
            var remark: String? = null,
            var sn: String? = null,
            var oldVersion: String? = null,
            var aidexVersion: String? = null,
            var appTimeZone: String? = null,
            var newVersion: String? = null
    )
}
