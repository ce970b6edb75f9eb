/*
 * Runs pose-estimation inference on camera frames and reports timing, results, errors and debug
 * captures to the camera view. After construction, initTflite must build the model, the framework
 * and the output object they share; until the framework reports ready, classifyFrame does nothing.
 * Each classifyFrame call loads one bitmap or set of YUV planes, runs inference, and then either
 * turns the model output into inferenceAttributes or, for a periodic test frame, checks the output
 * and restarts the framework if the check fails. close shuts the framework down and empties the
 * debug asset folder.
 */
package com.pelnorex.poseestimation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log
import com.pelnorex.poseestimation.framework.FrameworkDefinition
import com.pelnorex.poseestimation.framework.getFrameworkDefinition
import com.pelnorex.poseestimation.mlModel.KeypointModel
import com.pelnorex.poseestimation.mlModel.MLModel
import com.pelnorex.poseestimation.mlModel.getMLModel
import com.pelnorex.poseestimation.modeloutput.ModelOutput
import com.pelnorex.poseestimation.modeloutput.getModelOutput
import java.io.File

class ImageClassifier constructor(activity: Activity, cameraView: RNPoseEstimationCameraView, modelConfig: ModelConfig) {
  val modelConfig: ModelConfig

  /* Preallocated buffer for storing image pixels in. */
  private var intValues: IntArray = IntArray(modelConfig.inputW * modelConfig.inputH)

  var currentFramework: FrameworkDefinition? = null
    private set

  var enableScore = true
  var currentModel: MLModel? = null
    private set
  private val activity: Activity
  private val cameraView: RNPoseEstimationCameraView
  var inferenceAttributes: MutableMap<String, Any>? = null
    private set
  var captureFramesToImages = false
  var captureFramesEveryCount = 2
  /**
   * Starts at 0, so when test runs are enabled, the first frame after ten seconds of uptime is a
   * test frame.
   */
  private var lastValidityTestTime: Long = 0
  /**
   * Moving average of frames per second; each new sample counts for one fifth.
   */
  var avgFps = 0.0
    private set
  private var lastInferenceTime: Long = 0
  private var imageCounter = 0
  private var recordImages = false
  private var modelOutput: ModelOutput? = null
  var imageBitmapModel: Bitmap? = null
  private var testBitmap: Bitmap? = null

  init {

    this.activity = activity
    this.cameraView = cameraView
    this.modelConfig = modelConfig
    // Scaled to the model input size so it can stand in for a camera frame during validity tests.
    testBitmap = BitmapFactory.decodeResource(this.activity.resources, R.drawable.testnn)
    testBitmap = testBitmap?.let {
      Bitmap.createScaledBitmap(
        it,
        this.modelConfig.inputW,
        this.modelConfig.inputH,
        true
      )
    }
    Log.d("ImageClassifier", "Created a Tensorflow Lite Image Classifier.")
  }

  // It loads the model
  @Synchronized
  fun initTflite() {
    // Synchronized on this instance. Reloads the test bitmap, then creates the model and the
    // framework from the config.
    Log.d("Tflite", "Initialize tflite")
    testBitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.testnn)
    testBitmap = testBitmap?.let {
      Bitmap.createScaledBitmap(
        it,
        modelConfig.inputW,
        modelConfig.inputH,
        true
      )
    }
    currentModel = getMLModel(this.activity, modelConfig, cameraView)
    currentFramework = getFrameworkDefinition(activity, cameraView, modelConfig)
    // One output object is built from the framework type and the model type and handed to both, so
    // they hold the same reference.
    modelOutput =
      getModelOutput(currentFramework!!.type, modelConfig.type, modelConfig)
    currentFramework!!.setModelOutput(modelOutput!!)
    currentModel!!.setModelOutput(modelOutput!!)
  }

  /**
   * Any captured frames not yet flushed are deleted with the folder contents, not zipped.
   */
  fun close() {
    if (currentFramework != null) {
      currentFramework!!.close()
    }
    val destPath = Utils.getDebugAssetsDir(activity.applicationContext)
    val assetDir = File(destPath)
    Utils.cleanFolder(assetDir)
  }

  /**
   * Zips the debug folder into a cache file named after the current uptime, empties the folder,
   * then sends the zip to the camera view.
   */
  private fun flushDebugAssets() {
    val destPath = Utils.getDebugAssetsDir(activity.applicationContext)
    val assetDir = File(destPath)
    val zipFile = File(activity.applicationContext.cacheDir, SystemClock.uptimeMillis().toString() + ".zip")
    Utils.zipFolder(assetDir, zipFile)
    Utils.cleanFolder(assetDir)
    cameraView.sendDebugAssetEvent(zipFile)
  }

  // has an initialized classifier
  protected val isInitialised: Boolean
    /**
     * True only after initTflite has created a framework and that framework reports it is ready.
     */
    protected get() =
      currentFramework != null && currentFramework!!.isReady

  // main function of ImageClassifier
  fun classifyFrame(testImage: Bitmap?, rotateDegrees: Int,
                    frameYUV: Array<ByteArray>?, bufferRowStride: Int, uvRowStride: Int, uvPixelStride: Int): String {
    // Reassignable so that a test frame can replace the caller's image.
    var testImage = testImage
        if (!isInitialised) {
      Log.e("ImageClassifier", "Image classifier has not been initialized; Skipped.")
      return "Uninitialized Classifier."
    }
    var result = false
    if (currentFramework == null) {
      Log.e("ImageClassifier", "Current framework has not been initialized; Skipped.")
      return "Missing Framework."
    }
    val currTime = SystemClock.uptimeMillis()
    if (currTime != lastInferenceTime) {
      // Integer division over the gap in milliseconds. A 40 ms gap gives 25 fps; with a previous
      // average of 20, the new average is (25 + 80) / 5 = 21. The inequality check avoids dividing
      // by zero when two calls land in the same millisecond.
      val fps = 1000 / (currTime - lastInferenceTime)
      avgFps = (fps + 4 * avgFps) / 5
    }
    lastInferenceTime = currTime
    // With testRuns on, a frame becomes a test frame once more than 10,000 ms have passed since
    // the last test finished.
    val isValidityTest =
      modelConfig.testRuns && currTime - lastValidityTestTime > 10000
    if (isValidityTest) {
      testImage = testBitmap
    }
    // With no bitmap and no YUV planes the call returns early, but the fps average and the last
    // inference time have already been updated.
    if (testImage == null && frameYUV == null) {
      return "Time"
    }
    // A bitmap is used instead of YUV planes when both are present, which is how a test frame
    // replaces the camera frame.
    if (testImage != null) {
      currentFramework!!.loadBitmap(testImage, rotateDegrees, intValues, modelConfig)
    }
    else if (frameYUV != null) {
      currentFramework!!.loadYUV(frameYUV, modelConfig.inputW, modelConfig.inputH, bufferRowStride, uvRowStride, uvPixelStride, rotateDegrees)
    }
    else {
      throw Exception("No input")
    }
    // Timing restarts here so that load time and inference time are logged separately.
    var inferenceTime = SystemClock.uptimeMillis()
    Log.d("ImageClassifier", "Timecost to run load input: " + (inferenceTime - currTime))
    // Counts every frame that gets loaded, test frames included. The count numbers the debug
    // files.
    imageCounter++
    if (recordImages) {
      val imageFile = String.format("%05d.jpg", imageCounter)
      val imagePath = Utils.getDebugAssetsDir(activity.applicationContext)
      val debugPathImage = File(imagePath, imageFile)
      Utils.writeBitmapToFile(imageBitmapModel, debugPathImage)
    }
    // An exception leaves result false, so the error is sent as an onInferenceError event and the
    // call also returns as a failed inference.
    try {
      result = currentFramework!!.runInference()
    } catch (e: Exception) {
      if (e.message != null) {
        Log.e("ImageClassifier", e.message!!)
      }
      cameraView.sendErrorEvent("onInferenceError", e)
    }
    if (!result) {
      Log.e("ImageClassifier", "Inference output was null; Skipped.")
      return "Inference Failed."
    }
    // inferenceTime now covers inference only, with load time excluded.
    inferenceTime = SystemClock.uptimeMillis() - inferenceTime
    Log.d("ImageClassifier", "Timecost to run model inference: $inferenceTime")
    if (captureFramesToImages) {
      // captureFramesEveryCount is the modulus, so it must be nonzero. With the default of 2,
      // every second frame is saved.
      if (imageCounter % captureFramesEveryCount == 0) {
        val debugBitmap = currentFramework!!.debugMap
        // The counter is zero-padded to five digits, so frame 42 becomes 00042.jpg.
        val imageFile = String.format("%05d.jpg", imageCounter)
        val imagePath = Utils.getDebugAssetsDir(activity.applicationContext)
        val debugPathImage = File(imagePath, imageFile)
        Utils.writeBitmapToFile(debugBitmap, debugPathImage)
        if (currentModel is KeypointModel) {
          val debugPathKeypoints = File(imagePath, "keypoints.log")
          var keypoints =
            Utils.toWritableArray((currentModel as KeypointModel).mPrintPointArray).toString()
          // Each log line holds the padded counter, the wall-clock millis, the inference
          // milliseconds and the keypoints, separated by tabs.
          keypoints = String.format("%05d", imageCounter) + "\t" + System.currentTimeMillis() + "\t" + inferenceTime + "\t" + keypoints + "\n"
          Utils.writeLineToFile(keypoints, debugPathKeypoints)
        }
      }
      // Every 2000th counted frame, the captures are zipped, sent and cleared.
      if (imageCounter % 2000 == 0) flushDebugAssets()
    }
    // A test frame's output is only checked, so inferenceAttributes keep the values from the last
    // regular frame.
    if (isValidityTest) {
      if (!currentModel!!.checkValidityOfTest()) {
        Log.e("ImageClassifier", "Validity test failed")
        currentFramework!!.restart()
      } else {
        Log.e("ImageClassifier", "Validity test passed")
      }
      lastValidityTestTime = SystemClock.uptimeMillis()
    }
    else {
      if (currentModel is KeypointModel) {
        (currentModel as KeypointModel).setScoreEnabled(enableScore)
      }
      // Evaluation runs before the attributes are read, so the attributes describe this frame.
      currentModel!!.evaluateModelOutput()
      inferenceAttributes = currentModel!!.getInferenceAttributes()
      if (recordImages) {
        inferenceAttributes!!["_ICounter"] = imageCounter
        currentModel!!.writeModelOutputToFile(imageCounter.toString())
      }
      inferenceAttributes!!["modelInference"] = inferenceTime.toString()
    }
    // A successful call returns the inference time, such as 37ms.
    var msg = inferenceTime.toString()
    msg += "ms"
    return msg
  }

  companion object {
    // Factory create method.
    fun create(activity: Activity, cameraView: RNPoseEstimationCameraView, modelConfig: ModelConfig): ImageClassifier? {
      // Always returns a new instance.
      return ImageClassifier(activity, cameraView, modelConfig)
    }
  }
}
