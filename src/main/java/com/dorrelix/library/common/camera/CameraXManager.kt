/*
 * Runs CameraX image analysis on one lens and passes each frame to a settable callback. On
 * construction it waits for the process camera provider, then builds an ImageAnalysis use case and
 * binds it to the lifecycle owner. Frames arrive on the main executor, are centre-cropped when a
 * smaller size is set, and then go to the listener. destroy() unbinds the camera and drops the
 * provider, use case and listener.
 */
package com.dorrelix.library.common.camera

import android.content.Context
import android.graphics.Rect
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

class CameraXManager(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    cameraConfig: CameraConfig
) {
    private var cameraListener: ((ImageProxy) -> Unit)? = null

    private var size: Size? = null
    private var needUpdateGraphicOverlayImageSourceInfo = false
    private var cameraProvider: ProcessCameraProvider? = null
    private var analysisUseCase: ImageAnalysis? = null
    /**
     * A true isFrontCamera selects the front lens; false selects the back lens.
     */
    private var cameraSelector: CameraSelector =
        CameraSelector.Builder().requireLensFacing(if (!cameraConfig.isFrontCamera) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT)
            .build()

    private val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
    /**
     * The main executor means the analyzer and listener both run on the main thread.
     */
    private val imageExecutor = ContextCompat.getMainExecutor(context)

    private val analyzer = object : ImageAnalysis.Analyzer {
        override fun analyze(imageProxy: ImageProxy) {
            size?.let {
                // The crop applies only when the frame is larger in both dimensions, e.g. size
                // 640x480 on a 1280x720 frame gives Rect(320, 120, 960, 600).
                if (it.width < imageProxy.width && it.height < imageProxy.height) {
                    imageProxy.setCropRect(
                        Rect(
                            (imageProxy.width - it.width) / 2,
                            (imageProxy.height - it.height) / 2,
                            (imageProxy.width + it.width) / 2,
                            (imageProxy.height + it.height) / 2
                        )
                    )
                }
            }
            setOverlaySize(imageProxy)
            // The listener receives the frame after cropping; this class never closes the
            // ImageProxy itself.
            cameraListener?.invoke(imageProxy)
        }
    }

    init {
        cameraProviderFuture.addListener(object : Runnable {
            override fun run() {
                // get() returns at once here because the listener runs only after the future
                // completes.
                cameraProvider = cameraProviderFuture.get()
                bindAnalysisUseCase(lifecycleOwner)
            }

        }, imageExecutor)
    }

    fun setCameraCallback(listener: ((ImageProxy) -> Unit)?) {
        cameraListener = listener
    }

    fun destroy() {
        cameraProvider?.unbindAll()
        analysisUseCase?.clearAnalyzer()
        analysisUseCase = null
        cameraProvider = null
        cameraListener = null
        needUpdateGraphicOverlayImageSourceInfo = false

    }

    /**
     * Returns early until the provider is available; otherwise any earlier binding is removed so
     * only the new analysis use case stays bound.
     */
    private fun bindAnalysisUseCase(lifecycleOwner: LifecycleOwner, targetSize: Size? = null) {
        if (cameraProvider == null) {
            return
        }
        if (analysisUseCase != null) {
            cameraProvider?.unbindAll()
        }
        val builder = ImageAnalysis.Builder()
        // With no target size, CameraX picks the resolution.
        targetSize?.let {
            builder.setTargetResolution(targetSize)
        }
        analysisUseCase = builder.build()
        // Makes setOverlaySize act on the first frame after this bind.
        needUpdateGraphicOverlayImageSourceInfo = true
        analysisUseCase?.setAnalyzer(
            imageExecutor,
            analyzer
        )
        cameraProvider?.bindToLifecycle(lifecycleOwner, cameraSelector, analysisUseCase)
    }

    private fun setOverlaySize(imageProxy: ImageProxy) {
        // Runs at most once per bind, because the flag is cleared below.
        if (!needUpdateGraphicOverlayImageSourceInfo) return
        imageProxy.imageInfo.rotationDegrees
        needUpdateGraphicOverlayImageSourceInfo = false
    }

}
