/*
 * Holds camera options: frame rate, debug flag, and whether to use the front lens.
 */
package com.dorrelix.library.common.camera

class CameraConfig(
    private val fps: Int = 30,
    val isDebug: Boolean = false,
    val isFrontCamera: Boolean = true
)
