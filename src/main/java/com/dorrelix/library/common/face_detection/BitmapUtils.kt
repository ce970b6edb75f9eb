package com.dorrelix.library.common.face_detection

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy

object BitmapUtils {
    /** The frame as an upright bitmap, turned by its rotation and mirrored when flipped. */
    fun getBitmap(image: ImageProxy, isFlipped: Boolean): Bitmap {
        val bitmap = image.toBitmap()
        val matrix = Matrix().apply {
            postRotate(image.imageInfo.rotationDegrees.toFloat())
            if (isFlipped) postScale(-1f, 1f)
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
