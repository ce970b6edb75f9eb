package com.dorrelix.library.common.face_detection

import com.google.mlkit.vision.face.FaceDetectorOptions

/** Detector settings: contours on, since the face points are the contour points. */
data class FaceDetectorConfig(
    val landmarkMode: Int = FaceDetectorOptions.LANDMARK_MODE_NONE,
    val contourMode: Int = FaceDetectorOptions.CONTOUR_MODE_ALL,
    val classificationMode: Int = FaceDetectorOptions.CLASSIFICATION_MODE_NONE,
    val performanceMode: Int = FaceDetectorOptions.PERFORMANCE_MODE_FAST,
    val minFaceSize: Float = 0.15f
)
