/*
 * Declares an empty class with an empty companion object.
 */
package com.pelnorex.poseestimation.utils

class FrameIntensity {
    companion object
}
