/*
 * Lists the input value ranges a model config can request.
 */
package com.pelnorex.poseestimation

enum class NORMALIZATION_TYPE {
  RANGE_O_255, //[0, 255]
  RANGE_0_1, //[0,1]
  RANGE_1_1 //[-1, 1]
}
