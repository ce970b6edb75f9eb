/*
 * Holds the string keys for values kept in the shared preferences file. Callers pass these
 * constants to SharedPreferencesUtils so that reads and writes of one setting always use the same
 * key.
 */
package com.talmeria.xlib.util.sp

object SPKey {
    const val OTA_INFO: String = "ota.info"
    const val SUPPORT_DEVICE = "support.device"
    const val BOOT_VERSION = "boot.version"
    const val ALREADY_CHECK_INDEX = "already.check.index"
    const val FLAG_OTA_RESOURCE_VERSION = "flag.ota.resource.version"
    const val FLAG_BOOT_VERSION_BEFORE_OTA = "flag.boot.version.before.ota"
    const val FLAG_OTA_INFO = "flag.ota.info"
    const val AUTHOR_TOKEN = "author.token"
    const val IS_USE_NETWORK = "is.use.network"
    const val HYPER_VALUE = "hyper.value"
    const val HYPO_VALUE = "hypo.value"
    const val DID_OTA_SN = "did.ota.sn"
}
