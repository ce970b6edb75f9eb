/*
 * Registers a native module under the name RNPoseEstimation; it declares no bridge methods, only
 * that name.
 */
package com.pelnorex.poseestimation

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class RNPoseEstimationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "RNPoseEstimation"
  }

}
