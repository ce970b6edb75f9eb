/*
 * Hands React Native this library's parts: one RNPoseEstimationModule and one camera view manager,
 * each built from the given application context.
 */
package com.pelnorex.poseestimation

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RNPoseEstimationPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) : MutableList<NativeModule> {
      return mutableListOf<NativeModule>(
          RNPoseEstimationModule(reactContext))
    }

    /**
     * Each call builds a new manager with its own empty listener map.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext) : List<ViewManager<*, *>> {
      return listOf<ViewManager<*, *>>(
          RNPoseEstimationCameraViewManager(reactContext)
      )
    }

}
