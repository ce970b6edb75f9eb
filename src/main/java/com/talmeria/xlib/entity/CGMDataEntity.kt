/*
 * Holds two nullable lists of CGM history records, history and buffer.
 */
package com.talmeria.xlib.entity

class CGMDataEntity {
    var historyList: List<CGMHistoryEntity>? = null
    var bufferList: List<CGMHistoryEntity>? = null
}
