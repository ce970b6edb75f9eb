package com.pelnorex.poseestimation

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import java.nio.ByteBuffer

class YUVProcess {
    /**
     * Even when empty, the companion lets extensions on YUVProcess.Companion be called as
     * YUVProcess.name().
     */
    companion object
}

// The last model input, kept as ARGB pixels for accessDebugMap.
private var debugPixels = IntArray(1)
private var debugW = 1
private var debugH = 1

/**
 * Copies the Y, U and V planes of a YUV_420_888 image into byte arrays. The arrays of the previous
 * frame are reused while their sizes still fit.
 */
fun copyYuvPlanes(image: Image, cachedYuvBytes: Array<ByteArray>?): Array<ByteArray> {
  val planes = image.planes
  val bytes = if (cachedYuvBytes != null && cachedYuvBytes.size == planes.size) cachedYuvBytes
    else Array(planes.size) { ByteArray(0) }
  for (i in planes.indices) {
    val buffer = planes[i].buffer
    buffer.rewind()
    if (bytes[i].size != buffer.remaining()) bytes[i] = ByteArray(buffer.remaining())
    buffer.get(bytes[i])
  }
  return bytes
}

/**
 * Fills inputBuffer from a bitmap that is already upright (the camera converter rotates frames), so
 * rotation is not applied again. A bitmap of another size is scaled to inputW x inputH first.
 */
fun loadBitmapForTflite(bitmap: Bitmap, rotation: Int, intValues: IntArray, inputBuffer: ByteBuffer, modelConfig: ModelConfig) {
  val w = modelConfig.inputW
  val h = modelConfig.inputH
  val input = if (bitmap.width == w && bitmap.height == h) bitmap else Bitmap.createScaledBitmap(bitmap, w, h, true)
  input.getPixels(intValues, 0, w, 0, 0, w, h)
  writeInput(intValues, w, h, inputBuffer, modelConfig)
}

/**
 * Fills inputBuffer from the planes of a w x h (model-sized, after rotation) YUV_420 frame, turned
 * clockwise by rotation degrees.
 */
fun loadYUVForTflite(
  cachedYuvBytes: Array<ByteArray>, w: Int, h: Int, yRowStride: Int, uvRowStride: Int,
  uvPixelStride: Int, rotation: Int, inputBuffer: ByteBuffer, modelConfig: ModelConfig
) {
  val turned = rotation == 90 || rotation == 270
  val srcW = if (turned) h else w
  val srcH = if (turned) w else h
  val pixels = IntArray(w * h)
  for (y in 0 until h) {
    for (x in 0 until w) {
      val (sx, sy) = when (rotation) {
        90 -> Pair(y, srcH - 1 - x)
        180 -> Pair(srcW - 1 - x, srcH - 1 - y)
        270 -> Pair(srcW - 1 - y, x)
        else -> Pair(x, y)
      }
      val lum = (cachedYuvBytes[0][sy * yRowStride + sx].toInt() and 0xff).toFloat()
      val uv = (sy / 2) * uvRowStride + (sx / 2) * uvPixelStride
      val u = (cachedYuvBytes[1][uv].toInt() and 0xff) - 128f
      val v = (cachedYuvBytes[2][uv].toInt() and 0xff) - 128f
      pixels[y * w + x] = Color.rgb(
        (lum + 1.402f * v).toInt().coerceIn(0, 255),
        (lum - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255),
        (lum + 1.772f * u).toInt().coerceIn(0, 255)
      )
    }
  }
  writeInput(pixels, w, h, inputBuffer, modelConfig)
}

/** The last model input as a bitmap. */
fun accessDebugMap(): Bitmap = Bitmap.createBitmap(debugPixels, debugW, debugH, Bitmap.Config.ARGB_8888)

// Writes the pixels as floats in the model's channel order and normalisation.
private fun writeInput(pixels: IntArray, w: Int, h: Int, inputBuffer: ByteBuffer, modelConfig: ModelConfig) {
  debugPixels = pixels.copyOf(w * h)
  debugW = w
  debugH = h
  inputBuffer.rewind()
  for (i in 0 until w * h) {
    val p = pixels[i]
    val rgb = floatArrayOf(Color.red(p).toFloat(), Color.green(p).toFloat(), Color.blue(p).toFloat())
    if (modelConfig.inputFormat == INPUT_FORMAT.BGR) rgb.reverse()
    for (c in rgb) {
      inputBuffer.putFloat(
        when (modelConfig.normalizationType) {
          NORMALIZATION_TYPE.RANGE_O_255 -> c
          NORMALIZATION_TYPE.RANGE_0_1 -> c / 255f
          NORMALIZATION_TYPE.RANGE_1_1 -> c / 127.5f - 1f
        }
      )
    }
  }
}
