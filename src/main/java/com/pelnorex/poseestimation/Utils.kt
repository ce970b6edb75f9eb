/*
 * Writes debug output (JPEG bitmaps and appended text) under the app cache, turns Kotlin maps and
 * arrays into React Native bridge maps and arrays, and empties or zips a directory tree. The two
 * converters call each other, so a Map nested in an Array, or an Array nested in a Map, is
 * converted at any depth. Values that are already bridge maps or arrays pass through unchanged.
 * Each converter catches its own exceptions and returns whatever it built before the failure.
 */
package com.pelnorex.poseestimation

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class Utils {

    companion object {

        fun getDebugAssetsDir(
            context: Context
        ): String {
            // The trailing slash lets callers append a file name directly, as in
            // getDebugAssetsDir(ctx) + "frame.jpg".
            return context.cacheDir.toString() + "/debug-assets/"
        }

        @Throws(IOException::class)
        fun writeBitmapToFile(
            bitmap: Bitmap?,
            file: File,
        ) {
            // A null bitmap returns before any file or directory is created.
            if (bitmap == null) {
                return
            }
            Log.d("writeBitmapToFile", file.toString())
            if (!file.exists()) {
                // Parent folders must exist before createNewFile, or it throws IOException.
                file.getParentFile().mkdirs();
                Log.d("FILENAME", "file does not exist creating")
                file.createNewFile()
            }
            val out = FileOutputStream(file)
            try {
                // JPEG at quality 75 replaces any earlier content, because the stream is not
                // opened in append mode.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            out.close()
        }

        @Throws(IOException::class)
        fun writeLineToFile(
            line: String,
            file: File,
        ) {
            Log.d("writeLineToFile", file.toString())
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                Log.d("FILENAME", "file does not exist creating")
                file.createNewFile()
            }
            // Append mode adds the bytes after the existing content, and no newline is added, so
            // callers must end the line themselves.
            FileOutputStream(file, true).use { it.write(line.toByteArray()) }
        }

        fun toWritableMap(
            map: Map<String?, Any?>?
        ): WritableMap {
            val writableMap: WritableMap = Arguments.createMap()
            return toWritableMap(map, writableMap)
        }

        /**
         * Fills the given writableMap in place and also returns it, so callers can pass a map that
         * already holds entries.
         */
        fun toWritableMap(
            map: Map<String?, Any?>?, writableMap: WritableMap
        ): WritableMap {
            try {
                map?.let { source ->
                    for (entry in source.entries) {
                        // A null key throws here. The catch below then stops the loop, so later
                        // entries are dropped and a partial map is returned.
                        val key = entry.key!!
                        val value = entry.value
                        // Bridge types are checked before the general Map and Array cases, so they
                        // are stored as they are rather than copied again.
                        if (value is WritableMap) {
                            writableMap.putMap(key, value)
                            continue
                        } else if (value is WritableArray) {
                            writableMap.putArray(key, value)
                            continue
                        } else if (value is Map<*, *>) {
                            writableMap.putMap(key, toWritableMap(value as Map<String?, Any?>))
                            continue
                        } else if (value is Array<*>) {
                            writableMap.putArray(key, toWritableArray(value))
                            continue
                        } else if (value is FloatArray) {
                            writableMap.putArray(key, toWritableArray(value.toTypedArray()))
                            continue
                        } else if (value is Int) {
                            writableMap.putInt(key, value)
                            continue
                        } else if (value is Double || value is Float) {
                            // Going through the decimal string keeps a Float's short form: 0.1f
                            // becomes 0.1 and not 0.10000000149011612.
                            writableMap.putDouble(key, value.toString().toDouble())
                            continue
                        } else if (value is Boolean) {
                            writableMap.putBoolean(key, value)
                            continue
                        } else if (value is String) {
                            writableMap.putString(key, value)
                        } else {
                            // This branch also catches types that are not listed. A Long 5L
                            // becomes the string "5", and a null value becomes the string "null".
                            writableMap.putString(key, value.toString())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("toWritableArray", e.toString())
            }
            return writableMap
        }

        fun toWritableArray(
            array: Array<*>?
        ): WritableArray {
            val writableArray: WritableArray = Arguments.createArray()
            return toWritableArray(array, writableArray)
        }

        /**
         * Works like the map version, but appends each element with push in source order. A null
         * element becomes "null", and an exception returns the elements pushed so far.
         */
        fun toWritableArray(
            array: Array<*>?, writableArray: WritableArray,
        ): WritableArray {
            try {
                array?.let { source ->
                    for (value in source) {
                        if (value is WritableMap) {
                            writableArray.pushMap(value)
                            continue
                        } else if (value is WritableArray) {
                            writableArray.pushArray(value)
                            continue
                        } else if (value is Map<*, *>) {
                            writableArray.pushMap(toWritableMap(value as Map<String?, Any?>))
                            continue
                        } else if (value is Array<*>) {
                            writableArray.pushArray(toWritableArray(value))
                            continue
                        } else if (value is FloatArray) {
                            writableArray.pushArray(toWritableArray(value.toTypedArray()))
                            continue
                        } else if (value is Int) {
                            writableArray.pushInt(value)
                            continue
                        } else if (value is Double || value is Float) {
                            writableArray.pushDouble(value.toString().toDouble())
                            continue
                        } else if (value is Boolean) {
                            writableArray.pushBoolean(value)
                            continue
                        } else if (value is String) {
                            writableArray.pushString(value)
                        } else {
                            writableArray.pushString(value.toString())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("toWritableArray", e.toString())
            }
            return writableArray
        }

        fun cleanFolder(
            inputDirectory: File,
        ) {
            // walkTopDown visits a directory before its contents, so a non-empty directory fails
            // to delete. The result of delete is ignored, which leaves such directories,
            // inputDirectory included, in place while their files are removed.
            for (file: File in inputDirectory.walkTopDown()) {
                file.delete()
            }
        }

        fun zipFolder(
            inputDirectory: File,
            outputFile: File,
        ) {
            try {
                ZipOutputStream(BufferedOutputStream(FileOutputStream(outputFile)))
                    .use { zos ->
                        inputDirectory.walkTopDown().forEach { file ->
                            // Entry names are relative to inputDirectory; directories end with "/"
                            val zipFileName = file.absolutePath.removePrefix(inputDirectory.absolutePath).removePrefix("/")
                            // The root itself has an empty relative name, so its entry is just
                            // "/".
                            val entry = ZipEntry( "$zipFileName${(if (file.isDirectory) "/" else "" )}")
                            zos.putNextEntry(entry)
                            // Directory entries are written with no data, and only regular files
                            // have their bytes copied in.
                            if (file.isFile) {
                                FileInputStream(file).use { it.copyTo(zos) }
                            }
                        }
                    }
            } catch (e: Throwable) {
                Log.e("zipFolder", e.toString())
            }
        }

    }
}
