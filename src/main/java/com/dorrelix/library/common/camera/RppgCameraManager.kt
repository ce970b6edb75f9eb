/*
 * Wraps one of two face-processing camera managers behind start, stop and destroy calls, and picks
 * the implementation from a ManagerConfig. The Builder is the public way in. It builds only the
 * callback variant: it constructs the manager and then installs the frame listener.
 */
package com.dorrelix.library.common.camera

import androidx.lifecycle.LifecycleOwner

import com.dorrelix.library.common.face_detection.FaceDetectorConfig
import com.dorrelix.library.common.face_detection.MlKitFaceDetectorProcessor

class RppgCameraManager internal constructor(
    private val config: ManagerConfig,
    lifecycleOwner: LifecycleOwner,
    camera: RppgCameraView,
    cameraConfig: CameraConfig
) {
    private val manager: RppgCameraManagerBase

    init {
        // The config is stored on the view first, because the base manager's init reads
        // camera.cameraConfig when it creates its CameraX manager.
        camera.initCamera(cameraConfig)
        // Both branches throw ProcessorInitException when the ML Kit processor instance comes back
        // null.
        manager = when (config) {
            ManagerConfig.CALLBACK -> AsyncRppgCameraManagerImpl(
                lifecycleOwner,
                camera,
                MlKitFaceDetectorProcessor.getInstance(FaceDetectorConfig())
                    ?: throw ProcessorInitException
            )
            ManagerConfig.COROUTINES -> CoroutinesRppgCameraMananger(
                lifecycleOwner,
                camera,
                MlKitFaceDetectorProcessor.getInstance(FaceDetectorConfig())
                    ?: throw ProcessorInitException
            )
        }
    }

    private fun setListener(listener: (faceData: FaceData?) -> Unit) {
        // Guards the cast below, since only the CALLBACK variant is an AsyncRppgCameraManagerImpl.
        if (config != ManagerConfig.CALLBACK) throw ConfigException(ManagerConfig.CALLBACK)
        (manager as AsyncRppgCameraManagerImpl).listener = listener
    }

    fun startRecording() {
        manager.startProcessing()
    }

    fun stopRecording() {
        manager.stopProcessing()
    }

    fun destroy() {
        manager.destroyCamera()
    }

    class Builder(
        private val lifecycleOwner: LifecycleOwner,
        private val camera: RppgCameraView,
        private val cameraConfig: CameraConfig
    ) {
        /**
         * The listener is set right after construction, so frames are handed to it from then on.
         */
        fun buildCallback(listener: (faceData: FaceData?) -> Unit): RppgCameraManager {
            return RppgCameraManager(
                ManagerConfig.CALLBACK,
                lifecycleOwner,
                camera,
                cameraConfig
            ).apply { setListener(listener) }
        }
    }
}
