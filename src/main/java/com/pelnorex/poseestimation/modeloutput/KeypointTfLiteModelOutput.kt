/*
 * Holds preallocated output arrays for a keypoint model in heatmap, argmax and coordinate layouts,
 * all sized from the config. setOutputBuffer puts the arrays of the configured format into the
 * caller's index map. getXY then reads those same arrays, so its values come from whatever fills
 * them after they are registered.
 */
package com.pelnorex.poseestimation.modeloutput

import com.pelnorex.poseestimation.KeypointModelConfig
import com.pelnorex.poseestimation.mlModel.OUTPUT_FORMAT

class KeypointTfLiteModelOutput(
    modelConfig: KeypointModelConfig
) : KeypointModelOutput, TfLiteModelOutput {

    /**
     * The HEATMAP default is replaced in init by the config's format.
     */
    var outputType: OUTPUT_FORMAT? = OUTPUT_FORMAT.HEATMAP
    private var outputW = modelConfig.outputW
    private var outputH = modelConfig.outputH

    /**
     * Shape is [1][outputH][outputW][keypoints], read as [0][row][col][keypoint].
     */
    private var modelHeatmap =
        Array(1) { Array(outputH) { Array(outputW) { FloatArray(modelConfig.numberOfKeypoints) } } }
    /**
     * The first array holds a flattened cell index per keypoint, the second its score.
     */
    private var modelArgmax: Pair<LongArray, FloatArray>? =
        Pair(
            LongArray(modelConfig.numberOfKeypoints),
            FloatArray(modelConfig.numberOfKeypoints)
        )
    /**
     * Rows 0, 1 and 2 hold x, y and confidence per keypoint.
     */
    private var modelCoordinate = Array(3) { FloatArray(modelConfig.numberOfKeypoints) }

    init {
        outputType = modelConfig.outputType
    }

    override fun setOutputBuffer(outputs: MutableMap<Int, Any>) {
        when (outputType) {
            OUTPUT_FORMAT.ARGMAX -> {
                outputs[0] = modelArgmax!!.first
                outputs[1] = modelArgmax!!.second
            }
            OUTPUT_FORMAT.COORDINATE -> outputs[0] = modelCoordinate
            OUTPUT_FORMAT.HEATMAP -> outputs[0] = modelHeatmap
            null -> {}
        }
    }

    override fun getXY(index: Int): Triple<Float, Float, Float> {
        return when (outputType) {
            OUTPUT_FORMAT.ARGMAX -> getXYFromArgmax(
                modelArgmax,
                index,
                outputW,
                outputH
            )
            OUTPUT_FORMAT.COORDINATE -> getXYFromCoordinates(modelCoordinate, index)
            OUTPUT_FORMAT.HEATMAP -> getXYFromHeatmap(
                modelHeatmap,
                index,
                outputW,
                outputH
            )
            null -> TODO()
        }
    }
}
