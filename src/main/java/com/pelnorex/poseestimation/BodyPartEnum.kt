/*
 * Lists the fourteen body keypoints; mapper turns an exact, case-sensitive name into its constant.
 */
package com.pelnorex.poseestimation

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

public fun mapper(bodyPart: String): BodyPartEnum {
  return  BodyPartEnum.valueOf(bodyPart)
}
