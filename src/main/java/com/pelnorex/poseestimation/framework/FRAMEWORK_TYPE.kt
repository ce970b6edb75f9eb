/*
 * Names the inference backends; TFLITE is the only value, and TFLiteFramework reports it.
 */
package com.pelnorex.poseestimation.framework

enum class FRAMEWORK_TYPE {
    TFLITE
}
