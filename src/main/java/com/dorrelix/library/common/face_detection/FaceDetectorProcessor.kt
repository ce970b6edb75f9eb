package com.dorrelix.library.common.face_detection

import androidx.camera.core.ImageProxy
import kotlinx.coroutines.Deferred

/**
 * Finds the face in a camera frame and reports its points as one flat list of x, y floats.
 */
interface FaceDetectorProcessor {
    fun processImageProxy(
        image: ImageProxy,
        onError: (e: java.lang.Exception) -> Unit,
        callback: (faceCoordinates: List<Float>) -> Unit
    )

    fun processImageProxy(image: ImageProxy): Deferred<List<Float>>
}
