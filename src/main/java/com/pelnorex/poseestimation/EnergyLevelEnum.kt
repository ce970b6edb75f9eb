/*
 * Five energy levels, each carrying a numeric level from 5.0 to 26.0.
 */
package com.pelnorex.poseestimation

enum class EnergyLevelEnum (val level: Double) {
  LEVEL1(5.0),
  LEVEL2(9.0),
  LEVEL3(14.0),
  LEVEL4(20.0),
  LEVEL5(26.0)
}
