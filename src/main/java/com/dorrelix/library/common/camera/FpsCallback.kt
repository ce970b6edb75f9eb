/*
 * Callback that receives a measured frames-per-second value.
 */
package com.dorrelix.library.common.camera

interface FpsCallback {
    fun onMeasured(fps: Float)
}
