@file:JvmName("BodyPartEnumKt")

package com.pelnorex.poseestimation

public fun mapper(bodyPart: String): BodyPartEnum {
  // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
  return  BodyPartEnum.valueOf(bodyPart)
}
