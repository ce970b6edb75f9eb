/*
 * Declares the interface for a model that evaluates and saves inference output, plus a factory
 * that picks the implementation by model type. KEYPOINT yields a KeypointModel, and the cast
 * requires the config to be a KeypointModelConfig or it throws. SEGMENTATION yields null, so
 * callers must handle a missing model.
 */
package com.pelnorex.poseestimation.mlModel

import android.app.Activity
import com.pelnorex.poseestimation.KeypointModelConfig
import com.pelnorex.poseestimation.ModelConfig
import com.pelnorex.poseestimation.RNPoseEstimationCameraView
import com.pelnorex.poseestimation.modeloutput.ModelOutput

interface MLModel {
    fun getInferenceAttributes(): MutableMap<String, Any>

    fun checkValidityOfTest(): Boolean

    fun evaluateModelOutput()

    fun writeModelOutputToFile(filePath: String)

    fun setModelOutput(modelOutput: ModelOutput)
}

fun getMLModel(
    activity: Activity,
    modelConfig: ModelConfig,
    cameraView: RNPoseEstimationCameraView
): MLModel? {
    return when (modelConfig.type) {
        MODEL_TYPE.KEYPOINT -> {
            KeypointModel(
                activity, modelConfig as KeypointModelConfig, cameraView
            )
        }
        MODEL_TYPE.SEGMENTATION -> {
            null
        }
    }
}
