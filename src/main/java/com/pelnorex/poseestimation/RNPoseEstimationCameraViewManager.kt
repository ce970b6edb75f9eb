/*
 * Bridges a native pose-estimation camera view to React Native. It creates each view and ties it
 * to the host activity's lifecycle, then copies props such as preview mode, logging and capture
 * settings onto the view. It also turns the modelConfig map into a ModelConfig or
 * KeypointModelConfig and declares the events the view sends to JavaScript. A map from view to
 * listener lets each listener be unregistered when React drops its view.
 */
package com.pelnorex.poseestimation

import android.app.Activity
import android.view.View
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.pelnorex.poseestimation.mlModel.MODEL_TYPE
import com.pelnorex.poseestimation.mlModel.OUTPUT_FORMAT

class RNPoseEstimationCameraViewManager(reactContext:ReactApplicationContext):
  SimpleViewManager<RNPoseEstimationCameraView>() {

  // The lifecycle listener of each live view, removed when React Native drops the view.
  private val lifecycleListeners = HashMap<RNPoseEstimationCameraView, LifecycleEventListener>()

  public override fun createViewInstance(reactContext: ThemedReactContext): RNPoseEstimationCameraView {
    // Throws a NullPointerException if no activity is attached when React asks for a view, so
    // views can only be made while an activity exists.
    val currentActivity: Activity = reactContext.currentActivity!!

    val view = RNPoseEstimationCameraView(reactContext,currentActivity)

    // Each created view gets its own listener, which forwards host resume, pause and destroy to
    // that instance until the view is dropped.
    val listener = object : LifecycleEventListener {
      override fun onHostResume() {
        view.onResume()
      }

      override fun onHostPause() {
        view.onPause()

      }

      override fun onHostDestroy() {
        view.onDestroy()
      }
    }
    // The listener is stored before it is registered so onDropViewInstance can later find and
    // remove the very same object.
    lifecycleListeners[view] = listener
    reactContext.addLifecycleEventListener(listener)

    return view
  }

  /**
   * Takes the view's entry out of the map and unregisters that listener, so a dropped view gets no
   * more resume, pause or destroy calls.
   */
  override fun onDropViewInstance(view: RNPoseEstimationCameraView) {
    super.onDropViewInstance(view)
    (view.context as ThemedReactContext).removeLifecycleEventListener(lifecycleListeners.remove(view))
  }

  override fun getName(): String {
    return "PoseEstimationCameraView"
  }

  @ReactProp(name="enableSkeleton")
  fun setEnableSkeleton(view: RNPoseEstimationCameraView,  enableSkeleton:Boolean) {
    view.enableSkeleton = enableSkeleton
  }

  @ReactProp(name="enableScore")
  fun setEnableScore(view: RNPoseEstimationCameraView,  enableScore:Boolean) {
    view.enableScore = enableScore
  }

  @ReactProp(name="previewType")
  fun setShowPreview(view: RNPoseEstimationCameraView,preview:String) {
    // valueOf needs the exact constant name and throws IllegalArgumentException for any other
    // string, including a differently cased one.
    view.showPreview = RNPoseEstimationCameraView.PREVIEW_OPT.valueOf(preview)

    // Only DISABLE_PREVIEW hides the image; every other option shows it, and a null previewImage
    // is skipped.
    if(view.showPreview == RNPoseEstimationCameraView.PREVIEW_OPT.DISABLE_PREVIEW) {
      view.previewImage?.visibility = View.GONE
    } else {
      view.previewImage?.visibility = View.VISIBLE

    }
  }

  @ReactProp(name="isCameraMode")
  fun setCameraMode(view: RNPoseEstimationCameraView,  isCameraMode:Boolean) {
    view.isCameraMode = isCameraMode
  }

  // MARK: ── Keypoint Output Logging / Capture ──

  @ReactProp(name = "logKeypointOutput")
  fun setLogKeypointOutput(view: RNPoseEstimationCameraView, enabled: Boolean) {
    view.logKeypointOutput = enabled
  }

  @ReactProp(name = "keypointLogInterval")
  fun setKeypointLogInterval(view: RNPoseEstimationCameraView, interval: Int) {
    view.keypointLogInterval = interval
  }

  @ReactProp(name = "captureFramesToImages")
  fun setCaptureFramesToImages(view: RNPoseEstimationCameraView, enabled: Boolean) {
    view.captureFramesToImages = enabled
  }

  @ReactProp(name = "captureFramesEveryCount")
  fun setCaptureFramesEveryCount(view: RNPoseEstimationCameraView, count: Int) {
    view.captureFramesEveryCount = count
  }

  @ReactProp(name="modelConfig")
  fun setModelConfig(view: RNPoseEstimationCameraView,  modelConfig:Dynamic ) {
    val config = modelConfig.asMap()


    // When asMap yields null the view keeps its current config.
    if(config != null) {
      // Only type "KEYPOINT" builds a KeypointModelConfig; any other or missing type yields a
      // plain ModelConfig, whose type field still defaults to KEYPOINT.
      val type = if(config.hasKey("type")) config.getString("type") else ""
      var modelConfig = ModelConfig()

      if(type == "KEYPOINT") {
        var keypointModelConfig = KeypointModelConfig()
        modelConfig = keypointModelConfig

        // Defaults give a 48 by 48 output with 14 keypoints, matching the default map's 14
        // entries.
        keypointModelConfig.outputW = if(config.hasKey("outputW")) config.getInt("outputW") else 48
        keypointModelConfig.outputH = if(config.hasKey("outputH")) config.getInt("outputH") else 48
        keypointModelConfig.numberOfKeypoints =  if(config.hasKey("numberOfKeypoints")) config.getInt("numberOfKeypoints") else 14
        // Default map from body-part name to keypoint index, 0 to 13, kept as a JSON string.
        var keypointMap =  """{
      "top": 0,
      "neck": 1,
      "rShoulder": 2,
      "rElbow":3,
      "rWrist":4,
      "lShoulder":5,
      "lElbow":6,
      "lWrist":7,
      "rHip":8,
      "rKnee":9,
      "rAnkle":10,
      "lHip":11,
      "lKnee":12,
      "lAnkle":13
  }"""
        if(config.hasKey("keypointMap")) {
          // A null value keeps the default map.
          keypointMap = config.getString("keypointMap") ?: keypointMap
        }
        keypointModelConfig.keypointMap = keypointMap

        // Missing or unrecognized output types fall back to HEATMAP; for example "argmax" in lower
        // case stays HEATMAP because the match is exact.
        val outputTypeString = if(config.hasKey("outputType")) config.getString("outputType") else ""
        var outputType = OUTPUT_FORMAT.HEATMAP


        when(outputTypeString) {
          "ARGMAX" -> outputType = OUTPUT_FORMAT.ARGMAX
          "COORDINATE" -> outputType = OUTPUT_FORMAT.COORDINATE
        }

        keypointModelConfig.outputType = outputType
        modelConfig.type = MODEL_TYPE.KEYPOINT

      }

      val normalizationTypeString = if(config.hasKey("normalizationType")) config.getString("normalizationType") else ""
      var normalizationType = NORMALIZATION_TYPE.RANGE_O_255

      // Same fallback rule: anything but the two exact names, including a missing key, keeps
      // RANGE_O_255.
      when(normalizationTypeString) {
        "RANGE_1_1" -> normalizationType = NORMALIZATION_TYPE.RANGE_1_1
        "RANGE_0_1" -> normalizationType = NORMALIZATION_TYPE.RANGE_0_1
      }

      val inputFormatString = if(config.hasKey("inputFormat")) config.getString("inputFormat") else ""
      var inputFormat = INPUT_FORMAT.BGR

      // Only the exact string RGB switches channel order; anything else, such as "rgb", stays BGR.
      if(inputFormatString == "RGB") {
        inputFormat = INPUT_FORMAT.RGB
      }

      val identifier = if(config.hasKey("identifier")) config.getString("identifier") else ""
      // A key present with a null value becomes an empty string, so identifier is never null.
      modelConfig.identifier = identifier ?: ""

      modelConfig.inputW = if(config.hasKey("inputW")) config.getInt("inputW") else 192
      modelConfig.inputH = if(config.hasKey("inputH")) config.getInt("inputH") else 192
      modelConfig.testRuns = if(config.hasKey("testRuns")) config.getBoolean("testRuns") else false
      // A missing key and a null value both give an empty string; the JS key is tfliteUrl while
      // the field is tfLiteDownloadUrl.
      modelConfig.tfliteModelPath = if(config.hasKey("tfliteModelPath")) config.getString("tfliteModelPath") ?: "" else ""
      modelConfig.tfLiteDownloadUrl = if(config.hasKey("tfliteUrl")) config.getString("tfliteUrl") ?: "" else ""
      modelConfig.normalizationType = normalizationType
      modelConfig.inputFormat = inputFormat
      // A config sent from JS without threshold gets 0.15, not the 0.0 that ModelConfig starts
      // with.
      modelConfig.threshold = if (config.hasKey("threshold")) config.getDouble("threshold") else 0.15
      modelConfig.copyBorder = if(config.hasKey("copyBorder")) config.getBoolean("copyBorder")  else false
      // Assigned last, so the view receives the object only after every field has been filled.
      view.currentModelConfig = modelConfig

    }
  }

  /**
   * Maps each native event name to the JS prop it is delivered to; for example an onResult event
   * reaches JavaScript through onPoseEstimationResult.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    return MapBuilder.of(
      "onResult",
      MapBuilder.of("registrationName", "onPoseEstimationResult"),
      "onLoadError",
      MapBuilder.of("registrationName", "onPoseEstimationLoadError"),
      "onInferenceError",
      MapBuilder.of("registrationName", "onPoseEstimationInferenceError"),
      "onRepComplete",
      MapBuilder.of("registrationName", "onPoseEstimationRepComplete"),
      "onPoseComplete",
      MapBuilder.of("registrationName", "onPoseEstimationPoseComplete"),
      "onKeypointOutput",
      MapBuilder.of("registrationName", "onPoseEstimationKeypointOutput"),
      "onDebugAssetReady",
      MapBuilder.of("registrationName", "onPoseEstimationDebugAssetReady"),
    )
  }





}
