/*
 * Enumerates the output encodings a model may declare: heatmap, argmax or coordinate.
 */
package com.pelnorex.poseestimation.mlModel

enum class OUTPUT_FORMAT {
    HEATMAP, ARGMAX, COORDINATE
}
