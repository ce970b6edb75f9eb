/*
 * Defines a model output that returns x, y and confidence per keypoint.
 */
package com.pelnorex.poseestimation.modeloutput

interface KeypointModelOutput : ModelOutput {
    fun getXY(index: Int): Triple<Float, Float, Float>
}
