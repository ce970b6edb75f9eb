/*
 * Each camera frame goes through face detection and bitmap conversion at once, and the two results
 * are joined under a per-frame lock and passed to one callback. That callback closes the
 * ImageProxy and clears the overlay when detection fails. On success it draws the bitmap and a
 * face graphic on the UI thread. While isProcessing() is true, it also sends the bitmap, start
 * time and face values to handleProcessedFace on the worker thread, and passes any non-null
 * FaceData to listener.
 */
package com.dorrelix.library.common.camera

import android.annotation.SuppressLint
import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LifecycleOwner
import com.dorrelix.library.common.camera.overlay.CameraImageGraphicDrawer
import com.dorrelix.library.common.camera.overlay.FaceStaticGraphicDrawer
import com.dorrelix.library.common.camera.overlay.GraphicDrawer
import com.dorrelix.library.common.camera.overlay.GraphicOverlay
import com.dorrelix.library.common.face_detection.FaceDetectorProcessor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AsyncRppgCameraManagerImpl constructor(
    lifecycleOwner: LifecycleOwner,
    camera: RppgCameraView,
    private val faceDetectorProcessor: FaceDetectorProcessor
) :
    RppgCameraManagerBase(lifecycleOwner, camera) {

    var listener: ((FaceData) -> Unit)? = null

    override fun onCameraCallback(image: ImageProxy, graphicOverlay: GraphicOverlay) {
        doFaceAndBitmapProcessing(image)
    }

    /**
     * One thread runs both the bitmap conversion and handleProcessedFace, so these tasks run in
     * submission order and never overlap.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Face detection and bitmap conversion run in parallel; whichever finishes last hands both results on.
    @SuppressLint("UnsafeOptInUsageError")
    private fun doFaceAndBitmapProcessing(
        imageProxy: ImageProxy
    ) {
        // Written by the detector callback and by the executor task, each under lock. Whichever
        // side stores its result second sees the other side's result and dispatches.
        val lock = Any()
        var faceResult: Result<List<Float>>? = null
        var bitmapResult: Bitmap? = null

        val startAtTime = System.currentTimeMillis()
        var isBitmapDone: Boolean = false

        // The !! holds because the detector side stores faceResult before it dispatches, and the
        // bitmap side dispatches only after it sees faceResult set.
        fun dispatch() = processingResultCallback(
            ImageProcessingResult(
                imageProxy,
                startAtTime,
                Pair(bitmapResult, faceResult!!)
            )
        )

        faceDetectorProcessor.processImageProxy(imageProxy, {
            // A failure is dispatched like a success, by this side or by the bitmap task.
            if (synchronized(lock) { faceResult = Result.failure(it); isBitmapDone }) {
                dispatch()
            }
        }, {
            if (synchronized(lock) { faceResult = Result.success(it); isBitmapDone }) {
                dispatch()
            }
        })

        executor.execute({
            val bitmap = imageProxy.toBitmap()
            if (synchronized(lock) { bitmapResult = bitmap; isBitmapDone = true; faceResult != null }) {
                dispatch()
            }
        })

    }

    override fun destroyCamera() {
        super.destroyCamera()
        // Tasks already queued still run after shutdown.
        executor.shutdown()
    }

    private class ImageProcessingResult(
        val image: ImageProxy,
        val timestamp: Long,
        val processingResult: Pair<Bitmap?, Result<List<Float>>>
    )

    private val processingResultCallback: (ImageProcessingResult) -> Unit = { result ->
        val faceResult = result.processingResult.second


        if (faceResult.isFailure) {
            // No bitmap is drawn and the frame is not analysed. postInvalidate asks for a redraw
            // from any thread.
            camera.overlay.clear()
            camera.overlay.postInvalidate()
            result.image.close()
        }
        if (faceResult.isSuccess) {

            // The frame is closed before any drawing or analysis, so only the converted bitmap and
            // the face values are used afterwards.
            faceResult.getOrThrow().let { faces ->
                result.image.close()
                val bitmap = result.processingResult.first
                val facePoints = faces.toPoints()
                val cameraImageGraphic = bitmap?.let { CameraImageGraphicDrawer(it) }

                // The face graphic is always drawn, and it goes on top of the camera image
                // whenever the conversion produced a bitmap.
                val faceMeshBox = FaceStaticGraphicDrawer(facePoints)
                val drawers = ArrayList<GraphicDrawer>()

                cameraImageGraphic?.let {
                    drawers.add(it)
                }

                drawers.add(faceMeshBox)

                // The overlay is drawn in both branches, but faces are analysed only while
                // processing is on.
                if (isProcessing()) {
                    runOnUiThread {
                        drawOverlay(drawers, camera.overlay)
                    }
                    executor.execute {
                        handleProcessedFace(
                            bitmap,
                            result.timestamp,
                            faces
                        )?.let { newFace ->
                            listener?.invoke(newFace)
                        }
                    }

                } else {
                    runOnUiThread {
                        drawOverlay(drawers, camera.overlay)
                    }
                }
            };
        }
    }

}
