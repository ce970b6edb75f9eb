/*
 * Turns one keypoint's raw output into column, row and confidence, from a flattened index, a
 * coordinate table or a heatmap peak.
 */
package com.pelnorex.poseestimation.modeloutput

fun getXYFromArgmax(
    argmax: Pair<LongArray, FloatArray>?,
    index: Int,
    width: Int,
    height: Int
): Triple<Float, Float, Float> {
    val x = argmax!!.first[index]
    val y = argmax.first[index]

    // Splits the row-major index: with width 4, value 9 gives column 1, row 2.
    val xF = (x % width).toFloat()
    val yF = (y / width).toFloat()

    return Triple(xF, yF, argmax.second[index])
}

fun getXYFromCoordinates(
    coordinates: Array<FloatArray>?,
    index: Int
): Triple<Float, Float, Float> {
    return Triple(coordinates!![0][index], coordinates[1][index], coordinates[2][index])
}

fun getXYFromHeatmap(
    heatmap: Array<Array<Array<FloatArray>>>?,
    index: Int,
    width: Int,
    height: Int
): Triple<Float, Float, Float> {
    var x: Float = 0F
    var y: Float = 0F
    // Any score above -1 replaces this start. With strict >, ties keep the lowest column, then the
    // lowest row.
    var conf: Float = -1F
    for (i in 0 until width) {
        for (j in 0 until height) {
            if (heatmap!![0][j][i][index] > conf) {
                x = i.toFloat()
                y = j.toFloat()
                conf = heatmap[0][j][i][index]
            }
        }
    }
    return Triple(x, y, conf)
}
