/*
 * Channel orders, RGB or BGR, in which input pixels can be arranged.
 */
package com.pelnorex.poseestimation

enum class INPUT_FORMAT {
  RGB,
  BGR
}
