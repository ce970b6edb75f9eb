/*
 * Defines the contract for a pose-estimation inference backend and a factory that builds one.
 * getFrameworkDefinition always creates a TFLiteFramework and loads its model either from an asset
 * copied to the cache or from a download, reporting any load failure to the camera view as an
 * onLoadError event. Callers fill the input through loadYUV or loadBitmap, then call runInference.
 * In TFLiteFramework, isReady turns true only after a model loads, which with a download can be
 * well after the factory returns.
 */
package com.pelnorex.poseestimation.framework

import android.app.Activity
import android.graphics.Bitmap
import android.util.Log
import com.pelnorex.poseestimation.Downloader
import com.pelnorex.poseestimation.ModelConfig
import com.pelnorex.poseestimation.RNPoseEstimationCameraView
import com.pelnorex.poseestimation.modeloutput.ModelOutput

interface FrameworkDefinition{
    fun setModelOutput(modelOutput: ModelOutput)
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

    fun runInference(): Boolean
    fun restart()
    fun close()
}

fun getFrameworkDefinition(
    activity: Activity,
    cameraView: RNPoseEstimationCameraView,
    modelConfig: ModelConfig
): FrameworkDefinition {
    val framework = TFLiteFramework(activity, modelConfig)
    val frameworkType = FRAMEWORK_TYPE.TFLITE

    // A non-empty path is loaded synchronously, so any error is sent to the view before the
    // framework is returned.
    if (modelConfig.tfliteModelPath != "") {
        val error = framework.loadModel(framework.copyToCacheFile(modelConfig.tfliteModelPath))
        if (error != null) {
            cameraView.sendErrorEvent("onLoadError", error)
        }
    } else {
        // No bundled model: download it, then load it once available
        Downloader.loadModel(
            activity,
            modelConfig.identifier,
            modelConfig.tfLiteDownloadUrl,
            "tflite"
        ) { exception, file ->
            if (file != null) {
                val error = framework.loadModel(file)
                error?.let {
                    cameraView.sendErrorEvent("onLoadError", it)
                }
            } else {
                exception?.let {
                    cameraView.sendErrorEvent("onLoadError", it)
                }
            }
        }
    }
    Log.e("FrameworkSelected", "${frameworkType} selected framework type")

    // Returned at once; in the download branch it stays not ready until the callback loads the
    // model.
    return framework
}
