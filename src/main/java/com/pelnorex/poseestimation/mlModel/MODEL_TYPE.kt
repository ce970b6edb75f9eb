/*
 * Kinds of model; getMLModel builds an implementation only for KEYPOINT.
 */
package com.pelnorex.poseestimation.mlModel

enum class MODEL_TYPE {
    KEYPOINT, SEGMENTATION
}
