package com.pelnorex.poseestimation.framework

import android.graphics.Bitmap
import com.pelnorex.poseestimation.ModelConfig
import com.pelnorex.poseestimation.modeloutput.ModelOutput

/**
 * A backend turns one camera frame into model outputs: load the frame with loadYUV or loadBitmap,
 * then call runInference.
 */
interface FrameworkDefinition{
    fun setModelOutput(mo: ModelOutput)
    val type: FRAMEWORK_TYPE
    val isReady: Boolean
    val debugMap: Bitmap

    fun loadYUV(
        cachedYuvBytes: Array<ByteArray>,
        w: Int,
        h: Int,
        yRowStride: Int,
        uvRowStride: Int,
        uvPixelStride: Int,
        rotation: Int
    )

    fun loadBitmap(
        data: Bitmap,
        rotation: Int,
        intValues: IntArray,
        modelConfig: ModelConfig
    )

    /**
     * In TFLiteFramework, false means no model is loaded, so nothing ran.
     */
    fun runInference(): Boolean
    fun restart()
    fun close()
}
