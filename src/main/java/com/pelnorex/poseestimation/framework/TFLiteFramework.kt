/*
 * Runs a TensorFlow Lite model with the GPU delegate on camera frames for pose estimation.
 * loadModel builds the interpreter and a single direct input buffer. loadYUV and loadBitmap fill
 * that buffer through shared helpers, and runInference writes results into the outputs map. The
 * ModelOutput given to setModelOutput reads from that same map. loadModel must succeed before
 * frames are loaded, since both loaders dereference the buffer with !!. close releases the
 * interpreter and delegate, and restart reloads the last model file.
 */
package com.pelnorex.poseestimation.framework

import android.app.Activity
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.util.Log
import com.facebook.common.internal.ByteStreams
import com.pelnorex.poseestimation.ModelConfig
import com.pelnorex.poseestimation.accessDebugMap
import com.pelnorex.poseestimation.loadBitmapForTflite
import com.pelnorex.poseestimation.loadYUVForTflite
import com.pelnorex.poseestimation.modeloutput.ModelOutput
import com.pelnorex.poseestimation.modeloutput.TfLiteModelOutput
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

class TFLiteFramework(private val activity: Activity, private val modelConfig: ModelConfig) :
    FrameworkDefinition {
    override val type: FRAMEWORK_TYPE
        get() = FRAMEWORK_TYPE.TFLITE

    private var gpuDelegate: GpuDelegate? = null
    /**
     * The interpreter fills this map keyed by output tensor index, and the model output holds the
     * same instance via setOutputBuffer, so it must never be replaced.
     */
    private val outputs: MutableMap<Int, Any> = HashMap()
    private var tfLiteModelOutput: TfLiteModelOutput? = null
    private var tflite: Interpreter? = null
    private var inputBuffer: ByteBuffer? = null
    private var inputs: Array<Any?>? = null
    override var isReady = false
    private val DIM_BATCH_SIZE = 1
    private val DIM_PIXEL_SIZE = 3
    private val NUM_BYTES_PER_CHANNEL = 4
    private var modelFile: File? = null
    override fun setModelOutput(modelOutput: ModelOutput) {
        // Throws ClassCastException for any ModelOutput that is not a TfLiteModelOutput.
        tfLiteModelOutput = modelOutput as TfLiteModelOutput
        tfLiteModelOutput!!.setOutputBuffer(outputs)
    }

    override fun loadBitmap(
        data: Bitmap,
        rotation: Int,
        intValues: IntArray,
        modelConfig: ModelConfig
    ) {
        loadBitmapForTflite(
            data,
            rotation,
            intValues,
            inputBuffer!!,
            modelConfig
        )
    }

    override fun loadYUV(
        cachedYuvBytes: Array<ByteArray>,
        w: Int,
        h: Int,
        yRowStride: Int,
        uvRowStride: Int,
        uvPixelStride: Int,
        rotation: Int
    ) {
        loadYUVForTflite(
            cachedYuvBytes,
            w,
            h,
            yRowStride,
            uvRowStride,
            uvPixelStride,
            rotation,
            inputBuffer!!,
            modelConfig
        )
    }

    fun loadModel(modelFile: File): Exception? {
        this.modelFile = modelFile
        var options = Interpreter.Options()

        options.setNumThreads(4)

        gpuDelegate = GpuDelegate()
        options.addDelegate(gpuDelegate)

        // On failure this closes the GPU delegate and returns before isReady is set, so the
        // framework stays not ready.
        try {
            tflite = Interpreter(modelFile, options)
        } catch (e: Exception) {
            gpuDelegate?.close()
            gpuDelegate = null
            return e
        }

        // Sized for 4-byte RGB channels; for example a 257x257 input gives 1*257*257*3*4 = 792588
        // bytes.
        inputBuffer = ByteBuffer.allocateDirect(
            DIM_BATCH_SIZE * modelConfig.inputW * modelConfig.inputH * DIM_PIXEL_SIZE * NUM_BYTES_PER_CHANNEL
        )
        // The interpreter reads direct buffers in native byte order.
        inputBuffer!!.order(ByteOrder.nativeOrder())

        // One input tensor whose slot holds the very buffer the loaders write into, so new frames
        // need no rebinding before runInference.
        inputs = arrayOfNulls(1)
        inputs!![0] = inputBuffer

        isReady = true
        return null
    }

    override val debugMap: Bitmap
        get() = accessDebugMap()

    override fun runInference(): Boolean {
        Log.d(TAG, "Starting TfLite Inference")
        // Returns false rather than throwing when no model has loaded or after close has cleared
        // the interpreter.
        if (tflite != null && this.inputs != null) {
            tflite!!.runForMultipleInputsOutputs(this.inputs!!, outputs)
            Log.d(TAG, "Done TfLite Inference")
            return true
        }
        return false
    }

    override fun restart() {
        isReady = false
        close()
        // Throws if no model file was ever set; an Exception returned by loadModel is discarded
        // here, which leaves isReady false.
        loadModel(this.modelFile!!)
    }

    override fun close() {
        isReady = false
        tflite?.close()
        tflite = null
        gpuDelegate?.close()
        gpuDelegate = null
    }

    /**
     * Copies the asset to the same relative path under the cache directory, overwriting any
     * earlier copy, so the interpreter can open it as a File.
     */
    fun copyToCacheFile(assetPath: String): File {
        val target = File(activity.cacheDir, assetPath)
        target.parentFile.mkdirs()
        activity.assets.open(assetPath, AssetManager.ACCESS_BUFFER).use { source ->
            FileOutputStream(target, false).use { sink ->
                ByteStreams.copy(
                    source,
                    sink
                )
            }
        }
        return target
    }

    companion object {
        private const val TAG = "TfLiteFramework"
    }
}
