/*
 * A plain mutable record for one firmware resource. Every field is nullable except fileType, which
 * starts at 0.
 */
package com.talmeria.xlib.ble.ota

/**
 * One firmware resource row of the OtaResourceEntity table.
 */
class OtaResourceEntity {
    var idx: Long? = null
    var settingTypeVersionKey: String? = null
    var settingVersion: String? = null
    var localFilePath: String? = null
    var settingContent: String? = null
    var sha256: String? = null
    var ossFileUrl: String? = null
    var settingType: String? = null
    var version: String? = null
    var fileType: Int = 0
    var aidexVersion: String? = null
    var resourceVersion: String? = null
}
