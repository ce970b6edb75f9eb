/*
 * Creates the output container for a model type and framework. Segmentation models get null.
 */
package com.pelnorex.poseestimation.modeloutput

import com.pelnorex.poseestimation.KeypointModelConfig
import com.pelnorex.poseestimation.ModelConfig
import com.pelnorex.poseestimation.framework.FRAMEWORK_TYPE
import com.pelnorex.poseestimation.mlModel.MODEL_TYPE

//Output buffer container for ML models
interface ModelOutput

fun getModelOutput(frameworkType: FRAMEWORK_TYPE, mlModel: MODEL_TYPE, modelConfig: ModelConfig) : ModelOutput? {
    return when (mlModel) {
        MODEL_TYPE.KEYPOINT -> {
            when (frameworkType) {
                // Throws ClassCastException when given a config of another ModelConfig type.
                FRAMEWORK_TYPE.TFLITE -> KeypointTfLiteModelOutput(modelConfig as KeypointModelConfig)
            }
        }
        MODEL_TYPE.SEGMENTATION -> null
    }
}
