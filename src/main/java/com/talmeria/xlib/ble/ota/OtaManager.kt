package com.talmeria.xlib.ble.ota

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
