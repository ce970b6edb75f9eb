/*
 * Caches two float thresholds in memory and stores them through SharedPreferencesUtils under the
 * HYPO_VALUE and HYPER_VALUE keys. Each getter loads its value from preferences on first read.
 * Each setter writes through only when the value changes.
 */
package com.talmeria.xlib.util.manager

import com.talmeria.xlib.util.sp.SPKey
import com.talmeria.xlib.util.sp.SharedPreferencesUtils

object ThresholdManager {
    // A value of 0 means "not loaded yet"; it is then read from preferences.
    var hypo: Float = 0f
        get() {
            // A stored or fallback 0f keeps this branch live, so the next read queries preferences
            // again.
            if (field == 0f) {
                field = SharedPreferencesUtils.instance().getFloatParam(SPKey.HYPO_VALUE, 70.200005f)
            }
            return field
        }
        set(value) {
            if (value == field) return
            field = value
            SharedPreferencesUtils.instance().putFloatParam(SPKey.HYPO_VALUE, value)
        }
    var hyper: Float = 0f
        get() {
            if (field == 0f) {
                field = SharedPreferencesUtils.instance().getFloatParam(SPKey.HYPER_VALUE, 180.0f)
            }
            return field
        }
        set(value) {
            if (value == field) return
            field = value
            SharedPreferencesUtils.instance().putFloatParam(SPKey.HYPER_VALUE, value)
        }
}
