/*
 * Holds the settings a model runs with: input size, model path or download URL, value range,
 * channel order and score threshold; open so keypoint configs can extend it.
 */
package com.pelnorex.poseestimation

import com.pelnorex.poseestimation.mlModel.MODEL_TYPE

open class ModelConfig {
  var inputW = 192
  var inputH = 192
  var testRuns = false
  var tfliteModelPath: String = ""
  var tfLiteDownloadUrl: String = ""
  var type: MODEL_TYPE = MODEL_TYPE.KEYPOINT
  var normalizationType: NORMALIZATION_TYPE = NORMALIZATION_TYPE.RANGE_O_255
  var inputFormat: INPUT_FORMAT = INPUT_FORMAT.BGR
  var threshold: Double = 0.0
  var copyBorder: Boolean = false
  var identifier: String = ""
}
