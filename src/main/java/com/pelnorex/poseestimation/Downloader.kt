/*
 * Supplies a model file from the app cache and downloads it only when no valid copy is cached. A
 * cached file is checked first, then either reused or deleted. Otherwise the URL stream is copied
 * into the cache file in chunks and checked again. The caller gets the result only through the
 * completion callback, which receives either an error or a file, never both.
 */
package com.pelnorex.poseestimation

import android.app.Activity
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.nio.channels.Channels
import org.tensorflow.lite.Interpreter

class Downloader {
  companion object {
    /**
     * Blocks the calling thread during the download. The cache name is the identifier plus the
     * extension, so identifier pose with extension tflite gives pose.tflite.
     */
    fun loadModel(activity: Activity, identifier: String, downloadUrl: String, extension: String, completion: (Exception?, File?) -> Unit) {
      // first check if a cached file exists and is valid
      val cacheDir = activity.cacheDir
      val file = cacheDir.resolve("$identifier.$extension")

      if (file.exists()) {
        val fileError = verifyFile(activity, file, extension)
        if (fileError == null) {
          completion(null, file)
          return
        }else {
          file.delete() // reset to make sure it is a good copy
        }
      }

      // Download the model file
      try {
        val url = URL(downloadUrl)

        Channels.newChannel(FirebasePerfUrlConnection.openStream(url)).use { readableByteChannel ->
          FileOutputStream(file.path).use { fileOutputStream ->
            val fileChannel = fileOutputStream.channel
            var position: Long = 0
            // Each transfer asks for up to 1 shl 24 = 16,777,216 bytes, written at the current
            // position. The loop ends when transferFrom returns 0.
            var numBytes = 1 shl 24
            var count: Long = 0
            do {
              count = fileChannel.transferFrom(readableByteChannel, position, numBytes.toLong()) // current bytes read
              position += count // Next begin writing at
            } while (count > 0)
          }
        }
      } catch (e: Exception) {
        completion(e, null)
        return
      }

      // Test if successfully downloaded
      val fileError = verifyFile(activity, file, extension)
      if (fileError == null) {
        completion(null, file)
      } else {
        completion(fileError, null)
      }
    }

    /**
     * Only the tflite extension can pass: the file is valid when an Interpreter can be built from
     * it and closed again. Any other extension returns an error, so its downloads always fail this
     * check.
     */
    private fun verifyFile(activity: Activity, file: File, extension: String): Exception? {
      when (extension) {
        "tflite" -> {
          return try {
            Interpreter(file).close()
            null
          } catch (e: Exception) {
            e
          }
        }
        else ->
        {
          return Exception("Unknown file type")
        }
      }
    }
  }
}
