/*
 * Lets a model output register its arrays in an index-keyed map.
 */
package com.pelnorex.poseestimation.modeloutput

interface TfLiteModelOutput : ModelOutput {
    fun setOutputBuffer(outputs: MutableMap<Int, Any>)
}
