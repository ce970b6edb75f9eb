package com.pelnorex.poseestimation

import com.pelnorex.poseestimation.mlModel.OUTPUT_FORMAT

/**
 * Defaults give a 48x48 output grid and 14 keypoints, the same count as BodyPartEnum entries.
 */
class KeypointModelConfig:ModelConfig() {
  var outputW = 48
  var outputH = 48
  var numberOfKeypoints = 14
  var keypointMap = ""
  var outputType: OUTPUT_FORMAT = OUTPUT_FORMAT.HEATMAP
}
