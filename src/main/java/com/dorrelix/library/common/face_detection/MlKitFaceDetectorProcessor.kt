/*
 * Runs ML Kit face detection on CameraX frames and turns the first detected face into a flat list
 * of contour coordinates. Both processImageProxy overloads go through process, which builds a
 * rotated InputImage from the frame, and then through requestDetectInImage, which wraps the
 * detector call in RppgBench marks. One overload reports through callback and onError listeners,
 * and the other returns a Deferred for coroutine callers.
 */
package com.dorrelix.library.common.face_detection

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.dorrelix.library.common.bench.RppgBench
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.tasks.asDeferred

class MlKitFaceDetectorProcessor(detectorOptions: FaceDetectorOptions) : FaceDetectorProcessor {
    /**
     * One detector client is created per instance and reused for every frame.
     */
    private val detector: FaceDetector = FaceDetection.getClient(detectorOptions)
    private var isShutdown = false

    override fun processImageProxy(
        image: ImageProxy,
        onError: (e: java.lang.Exception) -> Unit,
        callback: (faceCoordinates: List<Float>) -> Unit
    ) {
        // Only IllegalArgumentException is caught here, and handed to onError. Detection results
        // and failures arrive later through callback and onError.
        try {
            // An IllegalStateException from a shut-down instance is not caught here and reaches
            // the caller.
            process(image)
                .addOnSuccessListener { faces ->
                    callback(facesToFacePoints(faces))
                }
                .addOnFailureListener { e ->
                    onError(e)
                }
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
            onError(ex)
        }
    }

    // Flattens the contour points of the first face into x, y pairs, ordered by contour type
    private fun facesToFacePoints(faces: MutableList<Face>): List<Float>
    {
        // No face gives an empty list, and faces after the first are ignored.
        val face = faces.getOrNull(0) ?: return emptyList()
        val result = mutableListOf<Float>()

        // Sorting by contour type keeps the point order stable across frames; a contour with
        // points (10, 20) and (11, 21) adds 10, 20, 11, 21.
        face.allContours.sortedBy { it.faceContourType }.forEach { contour ->
            contour.points
                .forEach { point ->
                    result.add(point.x)
                    result.add(point.y)
                }
        }
        return result
    }

    override fun processImageProxy(image: ImageProxy): Deferred<List<Float>> {
        return process(image)
            .continueWith {
                // it.result throws when detection failed, so the Deferred then completes with that
                // exception instead of a list.
                return@continueWith this.facesToFacePoints(it.result)
            }
            .asDeferred()
    }

    private fun process(proxy: ImageProxy): Task<MutableList<Face>> {
        if (isShutdown) {
            proxy.close()
            throw IllegalStateException("Shuted down")
        }

        @OptIn(ExperimentalGetImage::class)
        val image = proxy.image
        // The rotation is passed along so ML Kit detects on the upright image.
        val rotationDegrees = proxy.imageInfo.rotationDegrees
        val inputImage =
            image?.let { InputImage.fromMediaImage(it, rotationDegrees) }
        // Throws NullPointerException when the proxy carries no media image.
        // The bench mark after detection is logged by requestDetectInImage.
        return requestDetectInImage(inputImage!!)
    }

    private fun requestDetectInImage(image: InputImage): Task<MutableList<Face>> {
        // Bench mark before detection
        RppgBench.log(3)
        // The bench listeners are attached to the same Task that the callers then add their own
        // listeners to.
        return detectInImage(image)
            .addOnSuccessListener {
                // Mark 4 is logged on success and on failure alike, so every mark 3 is followed by
                // one.
                RppgBench.log(4)
            }
            .addOnFailureListener { e ->
                RppgBench.log(4)
                e.printStackTrace()
            }
    }

    private fun detectInImage(image: InputImage): Task<MutableList<Face>> {
        return detector.process(image)
    }

    companion object {
        fun getInstance(config: FaceDetectorConfig): MlKitFaceDetectorProcessor? {
            // Any exception from the builder or from creating the detector client yields null.
            return try {
                val faceDetectorOptions = FaceDetectorOptions.Builder()
                    .setLandmarkMode(config.landmarkMode)
                    .setContourMode(config.contourMode)
                    .setClassificationMode(config.classificationMode)
                    .setPerformanceMode(config.performanceMode)
                    .setMinFaceSize(config.minFaceSize)
                    .build()
                MlKitFaceDetectorProcessor(faceDetectorOptions)
            } catch (e: Exception) {
                null
            }
        }
    }
}
