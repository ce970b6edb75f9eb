/*
 * Bridges CameraX frames to face processing in subclasses, and tracks a camera state driven both
 * by frames and by the owner's lifecycle. Construction registers a lifecycle observer and creates
 * a CameraXManager whose frame callback is handleCameraCallback. That callback marks recording,
 * sizes the overlay once and then passes the frame to onCameraCallback. Subclasses read the flag
 * that startProcessing and stopProcessing toggle, and use the helpers to turn bitmaps into BGR
 * FaceData and flat coordinate lists into points.
 */
package com.dorrelix.library.common.camera

import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Handler
import android.os.Looper

import androidx.camera.core.ImageProxy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.dorrelix.library.common.bench.RppgBench
import com.dorrelix.library.common.camera.overlay.GraphicDrawer
import com.dorrelix.library.common.camera.overlay.GraphicOverlay
import com.dorrelix.library.common.face_detection.BitmapUtils

import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

abstract class RppgCameraManagerBase(
    private val lifecycleOwner: LifecycleOwner,
    private val camera: RppgCameraView
) {
    private val cameraXManager: CameraXManager
    private var isProcessing = false

    private var currentState: CameraState? = null
    /**
     * Handler() binds to the looper of the thread that constructs the manager, and that looper is
     * where runOnUiThread posts its tasks.
     */
    private val handler = Handler()
    private var cameraStateListener: ((CameraState) -> Unit)? = null
    // Declared before init, which sets it, so that this initializer runs first
    private var needUpdateGraphicOverlayImageSourceInfo = false

    private val cameraStateLifeCycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause() {
            paused()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop() {
            paused()
        }

        // Pause and stop both end recording, but a state that is already finished or destroyed is
        // left alone, so ON_STOP after ON_PAUSE doesn't notify twice.
        fun paused() {
            if (currentState != CameraState.FINISH_RECORDING && currentState != CameraState.DESTROYED)
                setState(CameraState.FINISH_RECORDING)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            setState(CameraState.DESTROYED)
        }
    }

    init {
        lifecycleOwner.lifecycle.addObserver(cameraStateLifeCycleObserver)
        cameraXManager = CameraXManager(
            camera.context,
            lifecycleOwner,
            camera.cameraConfig
        ).apply {
            setState(CameraState.INITIALIZED)
            needUpdateGraphicOverlayImageSourceInfo = true
            setCameraCallback(::handleCameraCallback)
        }
    }

    protected fun isProcessing() = isProcessing

    protected abstract fun onCameraCallback(imageProxy: ImageProxy, graphicOverlay: GraphicOverlay)

    /**
     * Null clears the state without notifying the listener.
     */
    private fun setState(state: CameraState?) {
        currentState = state
        state?.let { cameraStateListener?.invoke(it) }
    }

    private fun handleCameraCallback(imageProxy: ImageProxy) {
        // The first frame after init or after a pause moves the state to START_RECORDING, and
        // later frames leave it unchanged.
        if (currentState != CameraState.START_RECORDING) {
            setState(CameraState.START_RECORDING)
        }
        RppgBench.log(RppgBench.Event.CAMERA_ON_FRAME)
        setOverlaySize(imageProxy)
        onCameraCallback(imageProxy, camera.overlay)
    }

    protected fun runOnUiThread(task: Runnable) {
        if (Looper.getMainLooper().thread != Thread.currentThread()) handler.post(
            task
        ) else task.run()
    }

    protected fun ImageProxy.toBitmap(): Bitmap {
        return BitmapUtils.getBitmap(this, false)
    }

    // Converts the RGBA bitmap into packed 3-channel BGR bytes
    protected fun handleProcessedFace(
        bitmap: Bitmap?,
        timestamp: Long,
        facePointCoordinates: List<Float>
    ): FaceData? {
        return bitmap?.let {
            val rgba = Mat()
            Utils.bitmapToMat(it, rgba)
            val bgr = Mat()
            Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR, 3)
            // Sized to the whole BGR image, e.g. 3 × 640 × 480 = 921600 bytes for a 640×480
            // bitmap, so get from (0, 0) copies every row.
            val bytes = ByteArray(bgr.channels() * bgr.cols() * bgr.rows())
            bgr.get(0, 0, bytes)
            // Mats hold native memory, so both are released once the bytes are copied out.
            rgba.release()
            bgr.release()
            FaceData(it.width, it.height, bytes, timestamp, facePointCoordinates.toFloatArray())
        }
    }

    // Pairs consecutive x, y values into points
    protected fun List<*>.toPoints(): List<PointF> {
        val points = mutableListOf<PointF>()
        this.forEachIndexed { index, value ->
            val number = (value as Number).toFloat()
            // Only odd indices add a point, pairing the previous value as x with this one as y.
            // For example, [10, 20, 30, 40] gives (10, 20) and (30, 40), and a trailing odd
            // element is dropped. Every element is cast to Number.
            if (index != 0 && (index + 1) % 2 == 0) {
                points.add(PointF((this[index - 1] as Number).toFloat(), number))
            }
        }
        return points
    }

    protected fun drawOverlay(drawers: List<GraphicDrawer>, graphicOverlay: GraphicOverlay) {
        graphicOverlay.clear()
        drawers.forEach {
            graphicOverlay.add(it)
        }
    }

    private fun setOverlaySize(imageProxy: ImageProxy) {
        if (needUpdateGraphicOverlayImageSourceInfo) {
            // At 90 or 270 degrees the frame is sideways, so width and height are swapped: a
            // 640×480 frame at 90 degrees is reported as 480×640.
            val isNotTurnedSideways = imageProxy.imageInfo.rotationDegrees == 0 || imageProxy.imageInfo.rotationDegrees == 180
            if (isNotTurnedSideways) {
                camera.overlay.setImageSourceInfo(
                    imageProxy.width,
                    imageProxy.height,
                    camera.cameraConfig.isFrontCamera
                )
            } else {
                camera.overlay.setImageSourceInfo(
                    imageProxy.height,
                    imageProxy.width,
                    camera.cameraConfig.isFrontCamera
                )
            }
            // The source info is set once per manager, from the first frame.
            needUpdateGraphicOverlayImageSourceInfo = false
        }
    }

    /**
     * Only flips the flag; frames keep arriving, and subclasses decide what to do with them
     * through isProcessing().
     */
    fun startProcessing() {
        this.isProcessing = true
    }

    fun stopProcessing() {
        this.isProcessing = false
    }

    open fun destroyCamera() {
        stopProcessing()
        cameraXManager.destroy()
        RppgBench.clearAllListeners()
        lifecycleOwner.lifecycle.removeObserver(cameraStateLifeCycleObserver)
        // The check avoids a second DESTROYED notification when ON_DESTROY has already set that
        // state.
        if (currentState != CameraState.DESTROYED) {
            setState(CameraState.DESTROYED)
        }
    }

    companion object {
        init {
            // OpenCV's native library, loaded once, before any camera makes its first Mat
            OpenCVLoader.initLocal()
        }
    }
}
