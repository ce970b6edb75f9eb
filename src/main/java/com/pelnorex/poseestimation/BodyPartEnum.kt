package com.pelnorex.poseestimation

/**
 * Constant names must match incoming strings exactly, because mapper uses valueOf.
 */
enum class BodyPartEnum {
  top,
  neck,
  rShoulder,
  rElbow,
  rWrist,
  lShoulder,
  lElbow,
  lWrist,
  rHip,
  rKnee,
  rAnkle,
  lHip,
  lKnee,
  lAnkle
}
