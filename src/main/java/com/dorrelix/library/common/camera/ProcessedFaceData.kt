/*
 * Pairs a frame's detected face points with its start timestamp.
 */
package com.dorrelix.library.common.camera

import androidx.camera.core.ImageProxy

internal class ProcessedFaceData(
    private val proxy: ImageProxy,
    val facePoints: List<FacePoint>,
    val timestamp: Long
)
