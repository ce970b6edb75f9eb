package com.pelnorex.poseestimation.mlModel

import com.pelnorex.poseestimation.modeloutput.ModelOutput

/**
 * Model-specific handling of the results a FrameworkDefinition produces.
 */
interface MLModel {
    fun getInferenceAttributes(): Map<Any, Any>

    fun checkValidityOfTest(): Boolean

    fun evaluateModelOutput()

    fun writeModelOutputToFile(filePath: String)

    fun setModelOutput(modelOutput: ModelOutput)
}
