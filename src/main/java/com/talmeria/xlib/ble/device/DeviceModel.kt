package com.talmeria.xlib.ble.device

const val NOTIFY_DATA_CHANGE = 11111

const val NOTIFY_ENGINEERING_DATA_CHANGE = 22222

/**
 * One reading every 5 minutes, so 24 * 60 / 5 = 288.
 */
const val GLUCOSE_NUM_ONE_DAY = 288

/**
 * In milliseconds.
 */
const val DELAY_A_WHILE = 2000L

const val X_NAME = "AiDEX X"

const val LINX_NAME = "LinX"
