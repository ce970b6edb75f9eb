/*
 * Lists camera lifecycle stages, from initialization through recording to destruction.
 */
package com.dorrelix.library.common.camera

enum class CameraState {
    INITIALIZED,
    START_RECORDING,
    FINISH_RECORDING,
    DESTROYED
}
