/*
 * Shows a camera or video preview inside a React Native view, turns frames into model-sized
 * bitmaps for an ImageClassifier and reports the results to JavaScript as view events. The
 * lifecycle calls (onResume, onPause, onDestroy, attach and detach) start and stop one
 * HandlerThread. Its handler runs the camera callbacks, the frame listener and the
 * periodicClassify loop, so frame conversion and classification take turns on that thread. In
 * camera mode, onImageAvailable stores the YUV planes, the strides and a rotated, scaled bitmap in
 * fields, and classifyFrame reads them on its next run. In video mode, classifyFrame copies the
 * ExoPlayer surface into the bitmap with PixelCopy. After each classification the keypoints are
 * drawn on drawView, and when more than 500 ms have passed since the last send, an onResult event
 * goes out with fps, timing and luminance.
 */
package com.pelnorex.poseestimation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.ui.PlayerView
import com.pelnorex.poseestimation.mlModel.KeypointModel
import com.pelnorex.poseestimation.mlModel.MODEL_TYPE
import com.pelnorex.poseestimation.view.AutoFitFrameLayout
import com.pelnorex.poseestimation.view.AutoFitTextureView
import com.pelnorex.poseestimation.view.DrawView

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implements OnImageAvailableListener itself, so frameReader hands frames straight to
 * onImageAvailable. The Activity supplies the window manager, the system services and
 * runOnUiThread.
 */
class RNPoseEstimationCameraView(context: Context, activity: Activity) :
        FrameLayout(context), ImageReader.OnImageAvailableListener {
        // camera variables
        private var drawView: DrawView? = null
        /**
         * Its availability decides in onResume whether the camera opens at once or waits for
         * surfaceTextureListener, and createCameraPreviewSession returns early while it has no
         * surface texture.
         */
        private var textureView: AutoFitTextureView? = null
        /**
         * Receives camera frames on the UI thread from onImageAvailable, in the form chosen by
         * showPreview.
         */
        var previewImage: ImageView? = null
        private var playerView: PlayerView? = null
        /**
         * Last view size given to configureTransform, reused when a session is built from the
         * camera callback, which has no size of its own.
         */
        private var textureWidth: Int = 0
        private var textureHeight: Int = 0
        private var layoutFrame: AutoFitFrameLayout? = null
        /**
         * Chosen in setUpCameraOutputs; the session code unwraps it with !!, so it must be set
         * before a session is built.
         */
        private var previewSize: Size? = null
        /**
         * Set by setUpCameraOutputs to the first camera that passes its filter. openCamera does
         * nothing while it is null, and getRotation throws.
         */
        private var cameraId: String? = null
        /**
         * Created in onResume and torn down in stopBackgroundThread; the camera callbacks and
         * periodicClassify are posted to its handler.
         */
        private var backgroundThread: HandlerThread? = null
        private var backgroundHandler: Handler? = null
        private var previewRequestBuilder: CaptureRequest.Builder? = null
        private var cameraDevice: CameraDevice? = null
        private var exoPlayer: ExoPlayerHelper? = null
        private var previewRequest: CaptureRequest? = null
        private var mMediaPlayer: MediaPlayer? = null
        private var imageReader: ImageReader? = null
        /**
         * YUV reader for the camera stream; onImageAvailable ignores callbacks from any other
         * reader.
         */
        private var frameReader: ImageReader? = null
        private var captureSession: CameraCaptureSession? = null
        /**
         * Degrees from getRotation, used to rotate frames during conversion and passed to the
         * classifier with each frame.
         */
        private var rotate: Int = 0

        // yuv converter
        private val converter: YuvToRgbConverter
        /**
         * Strides and width of the last frame's planes, kept so that classifyFrame can pass
         * cachedYuvBytes to the classifier together with the layout it was copied in.
         */
        private var rowStride: Int = 0
        private var yPixelStride: Int = 0
        private var uvPixelStride: Int = 0
        private var imageWidth: Int = 0
        /**
         * Mean Color.luminance of bitmap, in the 0..1 range, set by calculateLuminance; 0.99 when
         * the bitmap has no pixels.
         */
        var luminance = 0.0

        // bitmap
        private var pixelsBuffer: IntArray? = null
        /**
         * Model-sized input. In camera mode it is the scaled frame from onImageAvailable; in video
         * mode it is the PixelCopy target, which classifyFrame recycles after each run.
         */
        private var bitmap: Bitmap? = null
        /**
         * Full-size rotated RGB frame, reused across frames and recreated only when its dimensions
         * change.
         */
        private var bitmapImageAvailable: Bitmap? = null
        /**
         * Hold nanosecond values taken from Image.timestamp; lastImageTimeStamp drives the frame
         * skip in onImageAvailable.
         */
        var lastImageTimeStamp: Long = 0
        var lastRotationTimeStamp: Long = 0

        // ML variables
        private var classifier: ImageClassifier? = null
        /**
         * Set once onAttachedToWindow has built the classifier; onResume posts the loop only after
         * that.
         */
        private var isClassifierInitialized: Boolean = false
        /**
         * Read and written under lock; periodicClassify stops rescheduling itself once it is
         * false.
         */
        private var runClassifier: Boolean = false
        var enableSkeleton: Boolean = true
        var enableScore: Boolean = true
        var captureFramesToImages: Boolean = false
        /**
         * Copied to the classifier before every classification, together with
         * captureFramesToImages and enableScore.
         */
        var captureFramesEveryCount: Int = 2
        /**
         * Incremented each time a skeleton is drawn.
         */
        var decreaseSkeletonDraw: Int = 0
        var showPreview = PREVIEW_OPT.SHOW_PREVIEW
        var isCameraMode = true
        /**
         * Supplies inputW, inputH, copyBorder and type; its input size shapes the scaled bitmap
         * and the drawView image size.
         */
        var currentModelConfig: ModelConfig = ModelConfig()
        /**
         * Held for the whole of each classifyFrame run. Because stopBackgroundThread takes it to
         * clear runClassifier, a stop waits for a run in progress to finish.
         */
        private val lock = Any()
        /**
         * Wall-clock start of the last classification; periodicClassify uses it to space the runs.
         */
        private var lastRunTime: Long
        private var lastSendEventTime: Long
        private var lastKeypointLogTime: Long
        /**
         * Milliseconds that must pass between onResult events.
         */
        private val MIN_SEND_EVENT_INTERVAL = 500
        var logKeypointOutput = false // enable logging keypoint output by callback
        var keypointLogInterval = 100 // interval in ms for logging keypoint output

        private var onPixelCopyFinishedListener: PixelCopy.OnPixelCopyFinishedListener?
        private val pixelCopied = Semaphore(0)
        private var activity: Activity
        /**
         * When true, periodicClassify starts runs at least 100 ms apart.
         */
        private var limitFPS = true


        enum class PREVIEW_OPT {
            DISABLE_PREVIEW, // no preview image is shown
            SHOW_PREVIEW, // shows the full camera frame
            SHOW_MODEL_VIEW // shows the frame resized to the model input
        }

        /**
         * Runs after the property initializers, so the timers start at construction time;
         * inflateLayout comes last and fills the view fields.
         */
        init {
                converter = YuvToRgbConverter(context)
                lastRunTime = System.currentTimeMillis()
                lastSendEventTime = System.currentTimeMillis()
                lastKeypointLogTime = System.currentTimeMillis()
                this.activity = activity

                // PixelCopy.request requires a listener. It tells classifyFrame that the copy has
                // finished; the copy's result is not used.
                onPixelCopyFinishedListener = object : PixelCopy.OnPixelCopyFinishedListener {
                        override fun onPixelCopyFinished(copyResult: Int) {
                                pixelCopied.release()
                        }
                }
                inflateLayout(context)
        }

        companion object {
                /**
                 * Keeps only the sizes within the maximum bounds whose height equals width*h/w in
                 * integer arithmetic, that is, sizes with the aspect ratio of size. It returns the
                 * smallest of these that reaches both minimums, otherwise the largest that falls
                 * short, otherwise sizes[0]. Example: for size 4032x3024, minimum 1000x700 and
                 * maximum 1920x1080, 1280x960 passes because 1280*3024/4032 = 960 and is big
                 * enough, 640x480 is too small, and 1280x720 fails the aspect test.
                 */
                private fun chooseOptimalSize(
                        sizes: Array<Size>,
                        minWidth: Int,
                        minHeight: Int,
                        maxWidth: Int,
                        maxHeight: Int,
                        size: Size
                ): Size {
                        val bigEnough = ArrayList<Size>()
                        val tooSmall = ArrayList<Size>()
                        val w = size.width
                        val h = size.height
                        for (s in sizes) {
                                if (s.width <= maxWidth && s.height <= maxHeight) {
                                        // An exact integer match is required, so a size whose
                                        // height differs by one pixel from the product is dropped.
                                        if (s.height == s.width * h / w) {
                                                if (s.width >= minWidth && s.height >= minHeight) {
                                                        bigEnough.add(s)
                                                } else {
                                                        tooSmall.add(s)
                                                }
                                        }
                                }
                        }
                        if (bigEnough.size > 0) {
                                return Collections.min(bigEnough, CompareSizesByArea())
                        } else if (tooSmall.size > 0) {
                                return Collections.max(tooSmall, CompareSizesByArea())
                        } else {
                                Log.e("RNCameraView", "Couldn't find any suitable preview size")
                                // This fallback ignores both the bounds and the aspect ratio.
                                return sizes[0]
                        }
                }
        }

        /** A [OnImageAvailableListener] to receive frames as they are available.  */
        override fun onImageAvailable(reader: ImageReader?) {
            // Runs on the looper of the thread that registered the listener. That thread is the
            // camera background thread, because createCameraPreviewSession runs from onOpened,
            // which was given backgroundHandler. The method copies the frame's planes and strides,
            // converts the frame to a rotated RGB bitmap, scales it to the model size and
            // optionally shows it. It returns nothing: the results are left in fields for the next
            // periodicClassify run.
            var startnow = SystemClock.uptimeMillis()
            // Only frames from frameReader are handled. The !! throws if the reader has not been
            // created yet.
            if (reader!! == frameReader!!) {
                val image: Image? = reader.acquireLatestImage()
                if (image != null) {
                                // Unless the full preview is shown, a frame arriving less than 90
                                // ms after the last kept frame (timestamps are in nanoseconds) is
                                // closed and dropped, which caps the work at about 11 frames a
                                // second. Only kept frames update lastImageTimeStamp.
                                if (showPreview != PREVIEW_OPT.SHOW_PREVIEW && image.timestamp - lastImageTimeStamp < 90000000L) {
                                        image.close()
                                        return
                                }

                                // The rotation is looked up again when this frame is more than one
                                // second after lastRotationTimeStamp.
                                if (image.timestamp - lastRotationTimeStamp > 1000000000L) {
                                        rotate = getRotation(isCameraMode)
                                }
                                lastImageTimeStamp = image.timestamp

                                // The planes are copied out, with the previous arrays passed in,
                                // because the Image is closed at the end of this callback, before
                                // classifyFrame reads the data.
                                cachedYuvBytes = copyYuvPlanes(image, cachedYuvBytes)
                                rowStride = image.planes[0].rowStride
                                yPixelStride = image.planes[0].pixelStride
                                uvPixelStride = image.planes[1].pixelStride

                                imageWidth = image.width

                                // aspect is the height that gives a frame of this width the
                                // model's aspect ratio; for example, a 640-wide frame and a
                                // 256x256 model give 640*256/256 = 640.
                                val aspect = image.width * this.currentModelConfig.inputH / this.currentModelConfig.inputW
                                var heightResize = 0
                                var widthResize = 0

                                // For 0 or 180 degrees the bitmap is rowStride wide and aspect
                                // high; for 90 or 270 the axes swap. With rowStride 640, aspect
                                // 640 and a 256x256 model, rotate 0 gives a 640x640 bitmap scaled
                                // to 256 by 640*256/640 = 256.
                                when (rotate) {
                                        0, 180 -> {
                                                // Reallocation depends only on rowStride and aspect,
                                                // so a steady camera stream keeps reusing the same
                                                // bitmap.
                                                if (bitmapImageAvailable == null || bitmapImageAvailable!!.height != aspect || bitmapImageAvailable!!.width != rowStride) {
                                                        bitmapImageAvailable = Bitmap.createBitmap(rowStride, aspect, Bitmap.Config.ARGB_8888)
                                                        // pixelsBuffer is resized along with the bitmap and
                                                        // holds rowStride times the larger of aspect and the
                                                        // frame height.
                                                        pixelsBuffer = IntArray(rowStride * Math.max(aspect, image.height))
                                                }
                                                widthResize = this.currentModelConfig.inputW
                                                heightResize = aspect * this.currentModelConfig.inputH / rowStride;
                                        }
                                        90, 270 -> {
                                                if(bitmapImageAvailable == null || bitmapImageAvailable!!.height != rowStride || bitmapImageAvailable!!.width != aspect) {
                                                        bitmapImageAvailable = Bitmap.createBitmap(aspect, rowStride, Bitmap.Config.ARGB_8888)
                                                        pixelsBuffer = IntArray(rowStride * Math.max(aspect, image.height))
                                                }
                                                widthResize = aspect * this.currentModelConfig.inputH / rowStride
                                                heightResize = this.currentModelConfig.inputW
                                        }
                                }

                                // yuvToRgb writes into bitmapImageAvailable in place and applies
                                // the rotation and the model config's copyBorder.
                                converter.yuvToRgb(image, bitmapImageAvailable!!, this.rotate, this.currentModelConfig.copyBorder)
                                // A new scaled bitmap is created for each kept frame; filter false
                                // means no bilinear filtering when shrinking.
                                bitmap = Bitmap.createScaledBitmap(bitmapImageAvailable!!, widthResize, heightResize, false)

                                // Preview updates happen only in camera mode. The chosen bitmap is
                                // handed to the UI thread, and the classifier's imageBitmapModel
                                // is set there as well, so the view and the classifier refer to
                                // the same bitmap object.
                                if (PREVIEW_OPT.DISABLE_PREVIEW != showPreview && isCameraMode) {
                                        val bitmapToSend = if (PREVIEW_OPT.SHOW_MODEL_VIEW == showPreview) bitmap!! else bitmapImageAvailable!!
                                        activity.runOnUiThread {
                                                previewImage!!.setImageBitmap(bitmapToSend)
                                                this.classifier?.imageBitmapModel = bitmapToSend
                                        }
                                }
                }
                // frameReader holds a single image (maxImages 1). Every acquired image must be
                // closed here, or acquireLatestImage cannot return the next frame.
                image?.close()
            }
            val timenow = SystemClock.uptimeMillis()
            Log.d("RNCameraView", "Timecost for onImageAvailable: " + (timenow - startnow).toString())
        }

        /**
         * Inflates pose_estimation into this layout and caches its child views; every later !! on
         * these fields relies on the layout containing each id.
         */
        private fun inflateLayout(context: Context) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(R.layout.pose_estimation, this, true)

                textureView = findViewById<AutoFitTextureView>(R.id.texture)
                previewImage = findViewById<ImageView>(R.id.previewImage)
                layoutFrame = findViewById<AutoFitFrameLayout>(R.id.layout_frame)
                drawView = findViewById<DrawView>(R.id.drawview)
                playerView = findViewById<PlayerView>(R.id.video_view)
        }

        /**
         * Creates the classifier at most once per open cycle; onPause, onDestroy and detach set it
         * to null, so the next call builds a fresh one.
         */
        private fun initialiseClassifier() {
                if (classifier == null) {
                        classifier = ImageClassifier.create(activity, this, this.currentModelConfig)
                }
        }

        /**
         * Builds the classifier and sizes drawView to the model input. The loop is posted here
         * only if onResume already ran, since runClassifier is false before that. initTflite is
         * posted first and the handler runs posts in order, so the model loads before the first
         * classification.
         */
        override fun onAttachedToWindow() {
                super.onAttachedToWindow()
                Log.d("POSE", "POSE on attached")
                try {
                        initialiseClassifier()
                        drawView?.setImgSize(this.currentModelConfig.inputW, this.currentModelConfig.inputH)
                        this.isClassifierInitialized = true
                        if (runClassifier) {
                                startBackgroundThread(Runnable {
                                        classifier!!.initTflite()
                                })
                                startBackgroundThread(periodicClassify)
                        }
                        if (!isCameraMode) {
                                // In video mode the ExoPlayer is created here, on attach, and
                                // bound to playerView.
                                exoPlayer = ExoPlayerHelper(playerView!!)
                                exoPlayer!!.initializePlayer(activity)
                        }
                } catch (e: IOException) {
                        Log.e("RNCameraView", "Failed to initialize an image classifier.", e)
                }
        }

        /**
         * Same teardown as onPause: cancel a pending camera launch, close the camera, stop the
         * background thread once any running classification has ended, then close the classifier.
         */
        override fun onDetachedFromWindow() {
                super.onDetachedFromWindow()
                Log.d("POSE", "POSE detached from window")
                cameraJob?.cancel()
                closeCamera()
                stopBackgroundThread()
                if (classifier != null) {
                        classifier!!.close()
                        classifier = null
                }
        }

        /**
         * Synchronized on this view, like startBackgroundThread. It creates the background thread
         * if none exists, posts model loading and the classification loop, and then opens the
         * camera at once if the texture is ready, or later through surfaceTextureListener.
         */
        @Synchronized
        fun onResume() {
                Log.d("POSE", "POSE on resume")
                keepScreenOn = true
                if (backgroundThread == null) {
                        backgroundThread = HandlerThread("CameraBackground", 3);
                        backgroundThread!!.start()
                        backgroundHandler = Handler(backgroundThread!!.looper)
                }
                // Must be true before periodicClassify is posted, or its first run would neither
                // classify nor reschedule itself.
                runClassifier = true
                // Start initialization.
                initialiseClassifier()

                // start the classifier dedicated thread
                if (isClassifierInitialized && classifier != null) {
                        startBackgroundThread(Runnable {
                                classifier!!.initTflite()
                        })
                        startBackgroundThread(periodicClassify)
                }

                if (textureView!!.isAvailable) {
                        Log.d("Camera", "camera open on resume")
                        initialiseCamera(textureView!!.width, textureView!!.height)
                } else {
                        textureView!!.surfaceTextureListener = surfaceTextureListener
                }

        }

        /**
         * The classifier is closed only after stopBackgroundThread has waited on lock for any
         * running classification and joined the thread, so close does not overlap classifyFrame.
         */
        fun onPause() {
                Log.d("POSE", "POSE on pause")
                cameraJob?.cancel()
                closeCamera()
                stopBackgroundThread()
                if (classifier != null) {
                        classifier!!.close()
                        classifier = null
                }
        }

        /**
         * Repeats onPause's teardown; each step checks its field first, so calling it after
         * onPause finds most resources already cleared.
         */
        fun onDestroy() {
                Log.d("POSE", "POSE on destroy")
                cameraJob?.cancel()
                closeCamera()
                stopBackgroundThread()
                if (classifier != null) {
                        classifier!!.close()
                        classifier = null
                }
        }

        /**
         * Handle of the coroutine launched by initialiseCamera. Cancelling it stops the launch
         * only if the launch has not started yet, because its body has no suspension points.
         */
        private var cameraJob: Job? = null

        /**
         * Picks the first camera that is front-facing, or reports no facing, and has a stream
         * configuration map. It sets cameraId and previewSize and gives the three stacked views
         * the preview's aspect ratio. If no camera qualifies, cameraId keeps its previous value.
         */
        private fun setUpCameraOutputs(width: Int, height: Int) {
                val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                try {
                        val cameraIdList = manager.cameraIdList
                        val amountCameras = cameraIdList.size
                        for (i in 0 until amountCameras) {
                                val id = cameraIdList[i]
                                val characteristics = manager.getCameraCharacteristics(id)
                                val cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                                if (cameraFacing != null && cameraFacing != CameraMetadata.LENS_FACING_FRONT) {
                                        continue
                                }
                                val map = characteristics.get(
                                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                                if (map == null) {
                                        continue
                                }
                                // The largest JPEG size only supplies the target aspect ratio for
                                // chooseOptimalSize.
                                val largest = Collections.max(
                                        Arrays.asList(*map.getOutputSizes(ImageFormat.JPEG)),
                                        CompareSizesByArea()
                                )
                                Log.d("largest", "largest " + largest)

                                val rotation = activity.windowManager.defaultDisplay
                                        .rotation
                                val sensorOrientation = characteristics
                                        .get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                                // The dimensions are swapped when the display and the sensor are a
                                // quarter turn apart, for example display ROTATION_0 with a sensor
                                // orientation of 90 or 270.
                                var swappedDimensions = false
                                when (rotation) {
                                        Surface.ROTATION_0, Surface.ROTATION_180 ->  if (sensorOrientation == 90 || sensorOrientation == 270) {
                                                swappedDimensions = true
                                        }
                                        Surface.ROTATION_90, Surface.ROTATION_270 -> if (sensorOrientation == 0 || sensorOrientation == 180) {
                                                swappedDimensions = true
                                        }
                                        else -> Log.e("RNCameraView", "Display rotation is invalid: $rotation")
                                }

                                val displaySize = Point()
                                activity.windowManager.defaultDisplay.getSize(displaySize)
                                var rotatedPreviewWidth = width
                                var rotatedPreviewHeight = height
                                var maxPreviewWidth = displaySize.x
                                var maxPreviewHeight = displaySize.y
                                // After the swap, the requested and maximum sizes are expressed in
                                // the sensor's orientation, which is how the camera reports its
                                // output sizes.
                                if (swappedDimensions) {
                                        rotatedPreviewWidth = height
                                        rotatedPreviewHeight = width
                                        maxPreviewWidth = displaySize.y
                                        maxPreviewHeight = displaySize.x
                                }
                                // The bounds are capped at 1920x1080 whatever the display size.
                                if (maxPreviewWidth > 1920) {
                                        maxPreviewWidth = 1920
                                }
                                if (maxPreviewHeight > 1080) {
                                        maxPreviewHeight = 1080
                                }
                                previewSize = chooseOptimalSize(
                                        map.getOutputSizes(
                                                SurfaceTexture::class.java
                                        ),
                                        rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight,
                                        largest
                                )
                                // The when has only an else branch, so orient does not change the
                                // outcome. Display rotation alone decides whether width and height
                                // are passed as they are (90 or 270) or swapped.
                                val orient = resources.configuration.orientation
                                when (orient) {
                                        else -> if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                                layoutFrame!!.setAspectRatio(previewSize!!.width, previewSize!!.height)
                                                textureView!!.setAspectRatio(previewSize!!.width, previewSize!!.height)
                                                drawView!!.setAspectRatio(previewSize!!.width, previewSize!!.height)
                                        } else {
                                                layoutFrame!!.setAspectRatio(previewSize!!.height, previewSize!!.width)
                                                textureView!!.setAspectRatio(previewSize!!.height, previewSize!!.width)
                                                drawView!!.setAspectRatio(previewSize!!.height, previewSize!!.width)
                                        }
                                }

                                // Returning here stops at the first usable camera.
                                cameraId = id
                                return
                        }
                } catch (e: CameraAccessException) {
                        Log.e("RNCameraView", "Failed to access Camera", e)
                } catch (e: NullPointerException) {
                        Log.e("RNCameraView", "Camera error", e)
                }
        }

        /**
         * Opens cameraId with its callbacks on backgroundHandler. onOpened stores the device and
         * builds either the camera session or the video session. On disconnect or error the device
         * is closed and cleared, which also makes a later onConfigured return early.
         */
        @SuppressLint("MissingPermission")
        private fun openCamera() {
                val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                try {
                        if (cameraId != null) {
                                manager.openCamera(

                                        cameraId!!,
                                        object : CameraDevice.StateCallback() {
                                                override fun onOpened(currentCameraDevice: CameraDevice) {
                                                        cameraDevice = currentCameraDevice
                                                        if (isCameraMode) createCameraPreviewSession() else createVideoPreviewSession()
                                                }

                                                override fun onDisconnected(currentCameraDevice: CameraDevice) {
                                                        currentCameraDevice.close()
                                                        cameraDevice = null
                                                }

                                                override fun onError(
                                                        currentCameraDevice: CameraDevice,
                                                        error: Int
                                                ) {
                                                        currentCameraDevice.close()
                                                        cameraDevice = null
                                                }
                                        }, backgroundHandler
                                )
                        }

                } catch (e: CameraAccessException) {
                        Log.e("RNCameraView", "Failed to open Camera", e)
                }
        }

        /**
         * Closes any open device first, then runs setup, transform and open in one coroutine on
         * the main thread, in that order: configureTransform needs the previewSize that
         * setUpCameraOutputs chose, and openCamera needs cameraId.
         */
        private fun initialiseCamera(width: Int, height: Int) {
                if (cameraDevice != null) {
                        cameraJob?.cancel()
                        closeCamera()
                }

                cameraJob = GlobalScope.launch(Dispatchers.Main) {
                        Log.e("Init", "Init Open camera")
                        setUpCameraOutputs(width, height)
                        configureTransform(width, height)
                        openCamera()
                }
        }

        /**
         * Closes the session first, then the device, then the readers. Each field except
         * frameReader is cleared after closing, so a repeated call skips them.
         */
        private fun closeCamera() {
                Log.e("Init", "Init Close camera")
                if (captureSession != null) {
                        captureSession!!.close()
                        captureSession = null
                }
                if (cameraDevice != null) {
                        cameraDevice!!.close()
                        cameraDevice = null
                }

                if (imageReader != null) {
                        imageReader!!.close()
                        imageReader = null
                }
                // The field keeps the closed reader, since a frame callback still running on the
                // camera thread compares against it.
                frameReader?.close()

        }

        /**
         * Posts r to the background handler. r is dropped when there is no handler, which is the
         * case before onResume and after stopBackgroundThread.
         */
        @Synchronized
        protected fun startBackgroundThread(r: Runnable) {
                if (backgroundHandler != null) {
                        backgroundHandler!!.post(r)
                }
        }

        /**
         * Taking lock blocks until a classification in progress finishes, and once runClassifier
         * is false periodicClassify does not repost itself. quitSafely lets messages that are
         * already due run first, and join waits for the thread to end before the fields are
         * cleared.
         */
        private fun stopBackgroundThread() {
                synchronized(lock) {
                runClassifier = false
                }
                if(backgroundThread != null) {
                backgroundThread!!.quitSafely()
                        try {
                                backgroundThread!!.join()
                                backgroundThread = null
                                backgroundHandler = null
                        } catch (e: InterruptedException) {
                Log.e("RNCameraView", "Interrupted when stopping background thread", e)
                        }
                }
        }

        /** if preview is video stream **/
        private fun createVideoPreviewSession() {
                // Used when the camera opens in video mode. It sizes the texture buffer and hides
                // the texture and preview image on the UI thread, so the player view is what
                // remains visible. No capture session is created here.
                val texture = textureView!!.surfaceTexture!!
                configureTransform(textureWidth, textureHeight)
                texture.setDefaultBufferSize(
                        previewSize!!.width,
                        previewSize!!.height
                )

                activity.runOnUiThread { textureView!!.setVisibility(GONE); previewImage!!.setVisibility(GONE); }
        }

        /** if preview is camera stream **/
        private fun createCameraPreviewSession() {
                // Runs from onOpened on the camera thread. It builds a preview request, creates
                // frameReader at a small YUV size, registers this view as its listener and starts
                // a repeating request once the session is configured. Any exception is logged and
                // leaves captureSession unset. This includes a camera with no JPEG size wider than
                // 300 px, which makes Collections.min throw.
                try {
                        Log.d("Init", "Init createCameraPreviewSession")
                        // Uses the view size recorded by the last configureTransform call.
                        configureTransform(textureWidth, textureHeight)
                        if (textureView == null || textureView!!.surfaceTexture == null) {
                                return
                        }
                        val texture = textureView!!.surfaceTexture!!
                        // Any MediaPlayer left from earlier use is stopped and released before the
                        // camera uses the texture.
                        if (mMediaPlayer != null) {
                                mMediaPlayer!!.stop()
                                mMediaPlayer!!.release()
                                mMediaPlayer = null
                        }
                        texture.setDefaultBufferSize(
                                previewSize!!.width,
                                previewSize!!.height
                        )
                        val surface = Surface(texture)

                        // The request is built from the preview template, and frameReader is its
                        // only target.
                        previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        Log.d("Init", "Adding target")

                        /*
               * Set up the ImageReader that feeds camera frames to the model
               */
                        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                        // The frame size is the smallest JPEG output size by area whose width is
                        // above 300 px, taken from the first front-facing or unlabelled camera
                        // with a stream map. For sizes 320x240, 640x480 and 1280x720, 320x240 is
                        // chosen.
                        var streamWidth = 300
                        for (cameraId in manager.cameraIdList) {
                                val characteristics = manager.getCameraCharacteristics(cameraId)
                                val cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                                if (cameraFacing != null && cameraFacing != CameraMetadata.LENS_FACING_FRONT) {
                                        continue
                                }
                                val map = characteristics.get(
                                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                                if (map == null) {
                                        continue
                                }
                                val smallest = Collections.min(
                                        Arrays.asList(*map.getOutputSizes(ImageFormat.JPEG)).filter{it.width > streamWidth},
                                        CompareSizesByArea()
                                )

                                // maxImages 1 pairs with acquireLatestImage in onImageAvailable.
                                frameReader = ImageReader.newInstance(
                                        smallest.width,
                                        smallest.height,
                                        ImageFormat.YUV_420_888,
                                        1
                                )
                                break
                        }
                        previewRequestBuilder!!.addTarget(frameReader!!.surface)
                        if (frameReader != null) {
                                // A null handler delivers frames on the calling thread's looper,
                                // and here that thread is the camera background thread.
                                frameReader!!.setOnImageAvailableListener(this, null)
                        }
                        // The session targets only frameReader. Frames reach the screen through
                        // previewImage, which is fed from onImageAvailable, not through the
                        // TextureView.
                        cameraDevice!!.createCaptureSession(
                                listOf<Surface>(frameReader!!.surface),
                                object : CameraCaptureSession.StateCallback() {
                                        // Sets continuous-picture autofocus and starts the
                                        // repeating request; from then on frames flow to
                                        // onImageAvailable until the session or the device is
                                        // closed.
                                        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                                                // The camera is already closed
                                                if (null == cameraDevice) {
                                                        return
                                                }
                                                captureSession = cameraCaptureSession
                                                try {
                                                        previewRequestBuilder!!.set(
                                                                CaptureRequest.CONTROL_AF_MODE,
                                                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                                                        )
                                                        previewRequest = previewRequestBuilder!!.build()
                                                        captureSession!!.setRepeatingRequest(
                                                                previewRequest!!, captureCallback, backgroundHandler
                                                        )
                                                } catch (e: Exception) {
                                                        Log.e(
                                                                "RNCameraView",
                                                                "Failed to set up config to capture Camera",
                                                                e
                                                        )
                                                }
                                        }

                                        override fun onConfigureFailed(
                                                cameraCaptureSession: CameraCaptureSession
                                        ) {
                                                Log.e("RNCameraView", "Camera configuration failed")
                                        }
                                }, null
                        )
                } catch (e: Exception) {
                        Log.e("RNCameraView", "Failed to preview Camera", e)
                }
        }



        /** get rotation **/
        private fun getRotation(isCameraMode: Boolean): Int {

                // In camera mode, adds an offset that depends on display rotation (90, 180, 270 or
                // 0) and a fixed 270 to the sensor orientation, modulo 360; in video mode it
                // returns 0. Example: a sensor at 270 gives (270+90+270)%360 = 270 at ROTATION_0
                // and 720%360 = 0 at ROTATION_90. Throws when cameraId is null.
                val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val characteristics = manager.getCameraCharacteristics(cameraId!!)
                val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
                val rotation = this.activity.windowManager.defaultDisplay.rotation
                val currentOrientationACC = 270
                var result = 0
                if(isCameraMode) {
                        when (rotation) {
                                Surface.ROTATION_0 ->  result = (sensorOrientation!! + 90 + currentOrientationACC) % 360
                                Surface.ROTATION_90 ->  result = (sensorOrientation!! + 180 + currentOrientationACC) % 360
                                Surface.ROTATION_180 -> result = (sensorOrientation!! + 270 + currentOrientationACC) % 360
                                Surface.ROTATION_270 ->  result = (sensorOrientation!! + 0 + currentOrientationACC) % 360
                                else -> Log.e("RNCameraView", "Display rotation is invalid: $rotation")
                        }
                }
                return result
        }

        /**
         * Applies the [android.graphics.Matrix] transformation to `textureView`.
         * This method should be called after the camera preview size is determined in
         * setUpCameraOutputs and also the size of `textureView` is fixed.
         *
         * @param viewWidth The width of `textureView`
         * @param viewHeight The height of `textureView`
         */
        private fun configureTransform(viewWidth: Int, viewHeight: Int) {
                // Returns early when textureView or previewSize is not set, leaving the stored
                // size unchanged. Otherwise it records the view size for later session setup,
                // builds the buffer rectangle with the preview width and height swapped, and posts
                // setTransform to the UI thread, because its callers include the camera thread.
                val activity = this.activity ?: return
                if (textureView == null || previewSize == null) {
                        return
                }
                if (activity == null) {
                        return
                }
                val rotation = activity.windowManager.defaultDisplay.rotation
                val matrix = Matrix()
                val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
                val bufferRect = RectF(
                        0f, 0f, previewSize!!.height.toFloat(),
                        previewSize!!.width.toFloat()
                )
                val centerX = viewRect.centerX()
                val centerY = viewRect.centerY()
                textureWidth = viewWidth
                textureHeight = viewHeight
                if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                        val scale = Math.max(
                                viewHeight.toFloat() / previewSize!!.height,
                                viewWidth.toFloat() / previewSize!!.width
                        )
                }

                activity.runOnUiThread { textureView!!.setTransform(matrix) }
        }

        /**
         * Averages Color.luminance over every pixel of bitmap with getPixel, so a 256x256 bitmap
         * costs 65,536 calls; it is called only when an onResult event is sent. The sum is built
         * in a local variable, so the public field changes once, at the end.
         */
        private fun calculateLuminance() {
                var luminance = 0.0

                val width = bitmap!!.width
                val height = bitmap!!.height

                for (x in 0 until width) {
                        for (y in 0 until height) {
                                val pixel = bitmap!!.getPixel(x, y)
                                // calculate the luminance using Color.luminance(pixel)
                                luminance +=  Color.luminance(pixel)
                        }
                }
                val pixelCount = width * height
                this.luminance = if (pixelCount > 0) luminance / pixelCount else 0.99
        }
        /**
         * Classifies a bitmap
         */
        private fun classifyFrame() {
                // Runs on the background thread under lock and needs both a classifier and an open
                // camera device, in either mode. It copies the capture settings to the classifier
                // and gets the input bitmap: the frame prepared by onImageAvailable in camera
                // mode, or a PixelCopy of the video surface in video mode. It classifies that
                // bitmap with the last YUV planes and strides, then draws keypoints and sends
                // throttled events.
                if (classifier == null || activity == null || cameraDevice == null) {
                        return
                }
                var now = SystemClock.uptimeMillis()
                val timeStart = now
                classifier!!.enableScore = this.enableScore
                classifier!!.captureFramesToImages = this@RNPoseEstimationCameraView.captureFramesToImages
                classifier!!.captureFramesEveryCount = this@RNPoseEstimationCameraView.captureFramesEveryCount

                if (!this.isCameraMode) {
                        if (this.bitmap != null) {
                                // A bitmap recycled by the previous run is replaced by a new one
                                // at the model input size.
                                if (this.bitmap!!.isRecycled) this.bitmap = Bitmap.createBitmap(this.currentModelConfig.inputW, this.currentModelConfig.inputH, Bitmap.Config.ARGB_8888)

                        } else {
                                this.bitmap = Bitmap.createBitmap(this.currentModelConfig.inputW, this.currentModelConfig.inputH, Bitmap.Config.ARGB_8888)
                        }
                        try {
                                // The copy completes asynchronously, so this thread waits for the
                                // listener from init before the bitmap is classified and recycled.
                                // The listener runs on the main thread, and the wait is bounded
                                // because onPause holds the main thread until this run ends.
                                pixelCopied.drainPermits()
                                // The copy is scaled into the model-sized bitmap. Its result code
                                // is ignored, and after a one-second timeout classification goes
                                // ahead with whatever the bitmap holds.
                                PixelCopy.request(playerView!!.videoSurfaceView as SurfaceView, this.bitmap!!, onPixelCopyFinishedListener!!, Handler(Looper.getMainLooper()))
                                pixelCopied.tryAcquire(1, TimeUnit.SECONDS)
                        } catch (e: RuntimeException) {
                                Log.e("POSE", "Failed to pixel copy")
                        }
                }

                Log.d("RNCameraView", "Timecost to before image getBitmap: " + (SystemClock.uptimeMillis() - timeStart).toString())
                now = SystemClock.uptimeMillis()

                Log.d("RNCameraView", "Timecost to before image: " + (now - timeStart).toString())

                // In video mode, cachedYuvBytes and the strides still hold the values of the last
                // camera frame, if there was one.
                classifier!!.classifyFrame(
                        this.bitmap,
                        rotate,
                        cachedYuvBytes,
                        rowStride,
                        imageWidth,
                        uvPixelStride,
                )
                val inferenceTime = SystemClock.uptimeMillis() - now
                Log.d("RNCameraView", "Timecost to classifyFrame from image classifier:" + inferenceTime.toString())
                Log.d("POSE", "frame classified")

                // Recycled only in video mode; in camera mode the bitmap comes from
                // onImageAvailable and may still be on screen.
                if (this.bitmap != null && !this.isCameraMode) this.bitmap!!.recycle()

                /** drawing bone position **/
                if (this@RNPoseEstimationCameraView.enableSkeleton) {
                        // Drawing happens only for keypoint models. The casts below expect the
                        // classifier's model and the config to be the keypoint types; a failed
                        // cast is a RuntimeException, so it is caught and logged.
                        if (this.currentModelConfig.type == MODEL_TYPE.KEYPOINT) {
                                if (this.decreaseSkeletonDraw++ % 1 == 0) {
                                        try {
                                          val keypointModel = this.classifier!!.currentModel as KeypointModel
                                                val modelConfig = this.currentModelConfig as KeypointModelConfig
                                          // The UI-thread lambda captures keypointModel, so the
                                          // points are read when the lambda runs, not when it is
                                          // posted.
                                          this.activity.runOnUiThread { // draw the keypoints on the image
                                                        try {
                                                                if(this.drawView!!.visibility == GONE) this.drawView!!.visibility = VISIBLE
                                                                // The scale passed is outputW divided by inputW, for
                                                                // example 64/256 = 0.25; the threshold comes from
                                                                // the config.
                                                                this@RNPoseEstimationCameraView.drawView!!.setDrawPoint(
                                                                        keypointModel.mPrintPointArray!!,
                                                                        modelConfig.outputW.toFloat() / modelConfig.inputW,
                                                                        modelConfig.threshold
                                                                )
                                                                Log.d("POSE", "drawing pose")
                                                                this@RNPoseEstimationCameraView.drawView!!.render()
                                                        } catch (e: java.lang.RuntimeException) {
                                                                Log.e("ERROR_DRAW_VIEW", e.toString())
                                                        }
                                                }
                                          } catch (e: java.lang.RuntimeException) {
                                                Log.e("ERROR_DRAW_VIEW", e.toString())
                                        }
                                }
                        }
                } else {
                        // With skeletons off, drawView is hidden on the UI thread; the draw branch
                        // makes it visible again when skeletons are turned back on.
                        if (this.drawView!!.visibility != GONE) activity.runOnUiThread{ this.drawView!!.visibility = GONE }
                }

                // Keypoint output is sent as a separate onKeypointOutput event, and no more often
                // than every keypointLogInterval ms.
                if (shouldLogKeypointOutput()) {
                        lastKeypointLogTime = System.currentTimeMillis()
                        sendArrayEvent(
                                (classifier!!.currentModel!! as KeypointModel).mPrintPointArray as Array<Any?>?,
                                "output",
                                "onKeypointOutput"
                        )
                }

                // onResult is sent only when more than MIN_SEND_EVENT_INTERVAL ms have passed
                // since the last send; runs in between send nothing except the optional keypoint
                // event.
                if (System.currentTimeMillis() - lastSendEventTime > MIN_SEND_EVENT_INTERVAL) {
                        lastSendEventTime = System.currentTimeMillis()
                        val map = Arguments.createMap()
                        // A negative average fps is reported as 0.
                        val fps = if (classifier!!.avgFps < 0) 0.0 else classifier!!.avgFps
                        map.putDouble("fps", fps)
                        map.putString("engine", classifier?.currentFramework?.type.toString())
                        val modelIdentifier =  classifier?.modelConfig?.identifier
                        map.putString(
                                "model",
                                modelIdentifier
                        )
                        map.putDouble("inferenceTime", inferenceTime.toDouble())

                        // inferenceAttributes are merged into the same map as fps and timing.
                        Utils.toWritableMap(
                                classifier!!.inferenceAttributes as Map<String?, Any?>?,
                                map
                        )
                        // Luminance is recomputed only while bitmap is usable. In video mode it
                        // was recycled above, so the previous value is sent.
                        if(bitmap != null && !bitmap!!.isRecycled) calculateLuminance()
                        map.putDouble(
                            "luminance",
                            luminance
                        )
                        this.sendEvent("onResult", map)
                }
        }

        /**
         * Dispatches through RCTEventEmitter with this view's id as the target. context must be a
         * ReactContext: the cast happens before the try, so a failed cast throws, while errors
         * inside the call are logged.
         */
        fun sendEvent(name: String, data: WritableMap) {
            val reactContext = context as ReactContext
            try {
                reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                        id,
                        name,
                        data
                )
            }
            catch (e: Exception)
            {
                Log.e("RNPoseCameraView", "" + e.toString())
            }
        }

        /** convert array event to writeable map **/
        private fun sendArrayEvent(array: Array<Any?>?, key: String, eventName: String) {
            // Wraps the converted array under key in a new map and sends it as eventName.
            val map = Arguments.createMap()
            map.putArray(key, Utils.toWritableArray(array))
            sendEvent(eventName, map)
        }

        /**
         * Reports the file's path and extension as an onDebugAssetReady event.
         */
        fun sendDebugAssetEvent(file: File) {
            val map = Arguments.createMap()
            map.putString("file", file.toString())
            map.putString("extension", file.extension)
            sendEvent("onDebugAssetReady", map)
        }


        /**
         * Sends only the exception message, which may be null, under description.
         */
        fun sendErrorEvent(name: String, e: Exception) {
            val map = Arguments.createMap()
            map.putString("description", e.message)
            sendEvent(name, map)
        }

        private class CompareSizesByArea : Comparator<Size> {
                // We cast here to ensure the multiplications won't overflow
                override fun compare(lhs: Size, rhs: Size): Int {
                        // Example: 640x480 against 1280x720 gives 307200 - 921600, which is
                        // negative, so the result is -1.
                        return java.lang.Long.signum(
                                lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height
                        )
                }
        }

        /**
         * Attached by onResume when the texture is not ready yet. The camera opens when the
         * surface appears, and a size change only redoes the transform.
         */
        private val surfaceTextureListener: TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                        Log.d("Camera", "camera open on surfaceTextureAvailable")
                        initialiseCamera(width, height)
                }

                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                        configureTransform(width, height)
                }

                // Returning true lets the TextureView release the SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                        Log.d("Texture", "Texture destroyed")
                        return true
                }

                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
                        Log.d("Texture", "Texture updated")
                }
        }
        private val stateCallback = object : CameraDevice.StateCallback() {
                override fun onOpened(currentCameraDevice: CameraDevice) {
                        cameraDevice = currentCameraDevice
                        if(isCameraMode) createCameraPreviewSession() else createVideoPreviewSession()
                }

                override fun onDisconnected(currentCameraDevice: CameraDevice) {
                        currentCameraDevice.close()
                        cameraDevice = null
                }

                override fun onError(currentCameraDevice: CameraDevice, error: Int) {
                        currentCameraDevice.close()
                        cameraDevice = null
                }
        }

        private val cameraOpenCloseLock = Semaphore(1)

        /**
         * A [CameraCaptureSession.CaptureCallback] for the repeating preview request.
         */
        private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureProgressed(
                        session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult
                ) {
                }

                override fun onCaptureCompleted(
                        session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult
                ) {
                }
        }

        /**
         * Planes of the latest kept frame, written in onImageAvailable and read in classifyFrame.
         * When both run on the background looper they do not overlap.
         */
        private var cachedYuvBytes: Array<ByteArray>? = null

/*
 * Runs the classifier repeatedly on the background thread
 */
        private val periodicClassify: Runnable = object : Runnable {

                // Classifies under lock while runClassifier is set, then reposts itself on the
                // same handler, so the loop continues until runClassifier is cleared. The delay is
                // measured from the start of the run, not from its end.
                override fun run() {
                    synchronized(lock) {
                            if (runClassifier) {
                                    lastRunTime = System.currentTimeMillis()
                                    val startNow = SystemClock.uptimeMillis()
                                    classifyFrame()
                                    Log.d("RNCameraView", "Timecost for full operation: " + (SystemClock.uptimeMillis() - startNow).toString())
                            }
                    }

                    /* time elapsed since the last model run started
                     */
                    val delay = System.currentTimeMillis() - lastRunTime

                    /* Schedule the next model run; with limitFPS at most one run every 100 ms
                     */
                    if (runClassifier) {
                            // Example: a 30 ms run is followed by a 70 ms wait, so runs start 100
                            // ms apart; a run longer than 100 ms is reposted at once, and with
                            // limitFPS off every run is reposted at once.
                            if(limitFPS && delay <= 100L) {
                                    backgroundHandler!!.postDelayed(this, 100L - delay)
                            } else
                                    backgroundHandler!!.post(this)
                    }
                }
        }

        /**
         * True only for keypoint models, with logging on, and when more than keypointLogInterval
         * ms have passed since the last log; classifyFrame resets the timer when it sends.
         */
        private fun shouldLogKeypointOutput(): Boolean {
                return currentModelConfig.type == MODEL_TYPE.KEYPOINT
                        && logKeypointOutput
                        && System.currentTimeMillis() - lastKeypointLogTime > keypointLogInterval
        }
}
