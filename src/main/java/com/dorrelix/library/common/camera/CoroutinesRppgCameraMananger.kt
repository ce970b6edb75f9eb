/*
 * Camera frames pass through a conflated channel, so only the newest waiting frame is kept. A flow
 * on the IO dispatcher runs face detection and bitmap conversion on each frame, closes it, and
 * draws the image and face points on the overlay on the main thread. While processing is running
 * and detection returned points, the frame goes to handleProcessedFace; other frames map to null
 * and are dropped by filterNotNull. Collection starts when the object is built and is cancelled in
 * destroyCamera.
 */
package com.dorrelix.library.common.camera

import androidx.camera.core.ImageProxy
import androidx.lifecycle.LifecycleOwner
import com.dorrelix.library.common.bench.RppgBench
import com.dorrelix.library.common.camera.overlay.CameraImageGraphicDrawer
import com.dorrelix.library.common.camera.overlay.FaceStaticGraphicDrawer
import com.dorrelix.library.common.camera.overlay.GraphicOverlay
import com.dorrelix.library.common.face_detection.FaceDetectorProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoroutinesRppgCameraMananger(
    lifecycleOwner: LifecycleOwner,
    camera: RppgCameraView,
    private val faceDetectorProcessor: FaceDetectorProcessor
) : RppgCameraManagerBase(lifecycleOwner, camera) {

    /**
     * Conflated: a new frame replaces any frame not yet taken, so slow detection skips frames
     * instead of queueing them.
     */
    private val cameraDataChannel =
        Channel<Pair<ImageProxy, GraphicOverlay>>(Channel.CONFLATED)

    override fun onCameraCallback(proxy: ImageProxy, overlay: GraphicOverlay) {
        // On a conflated channel trySend never suspends, so the camera callback is not blocked.
        cameraDataChannel.trySend(Pair(proxy, overlay))
    }


    private val flowConverting = cameraDataChannel.receiveAsFlow()
        .map { (imageProxy, graphicOverlay) ->
            val startTime = System.currentTimeMillis()
            // Detection is started before the bitmap is made and is only awaited afterwards.
            val pointsTask = faceDetectorProcessor.processImageProxy(imageProxy)
            val bitmap = imageProxy.toBitmap()
            var facePoints: List<FacePoint>? = null
            try {
                RppgBench.log(3)
                facePoints = pointsTask.await()
                // The proxy is closed on both the success and failure paths, releasing the image.
                imageProxy.close()

            } catch (ex: Exception) {
                imageProxy.close()
                // On a detection failure the overlay is cleared on the main thread; facePoints
                // stays null, so nothing is drawn and the frame maps to null.
                withContext(Dispatchers.Main) {
                    graphicOverlay.clear()
                    graphicOverlay.postInvalidate()
                }
            }
            var processedFaceData: ProcessedFaceData? = null
            if (facePoints != null) {
                processedFaceData = ProcessedFaceData(imageProxy, facePoints, startTime)
            }
            val normalizedFacePoints =
                processedFaceData?.facePoints?.toPoints()
            // With a null bitmap only the face drawer is used.
            val imageDrawer = bitmap?.let { CameraImageGraphicDrawer(it) }
            val faceDrawer = FaceStaticGraphicDrawer(normalizedFacePoints ?: emptyList())
            val drawers = listOfNotNull(imageDrawer, faceDrawer)

            // Face data is only handed on while processing is running
            if (isProcessing() && processedFaceData != null) {
                withContext(Dispatchers.Main) {
                    drawOverlay(drawers, camera.overlay)
                }
                handleProcessedFace(bitmap, processedFaceData.timestamp, processedFaceData.facePoints)
            } else {
                // Outside processing, detected points are still drawn as a preview but nothing is
                // passed on.
                if (processedFaceData != null) {
                    withContext(Dispatchers.Main) {
                        drawOverlay(drawers, camera.overlay)
                    }
                }
                null
            }
        }.filterNotNull()
        .flowOn(Dispatchers.IO)

    // Collecting is what runs each frame through the flow above, until the camera is destroyed.
    private val collecting = MainScope().launch { flowConverting.collect() }

    override fun destroyCamera() {
        super.destroyCamera()
        // Collection is cancelled after the base teardown, ending the flow.
        collecting.cancel()
    }
}
