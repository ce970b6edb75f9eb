/*
 * Holds a frame's size, raw bytes, timestamp and float values.
 */
package com.dorrelix.library.common.camera

class FaceData(
    val width: Int,
    val height: Int,
    val byteArray: ByteArray,
    val timestamp: Long,
    val floatArray: FloatArray,
)
