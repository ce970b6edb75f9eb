package com.pelnorex.poseestimation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import java.nio.ByteBuffer

/**
 * Converts a YUV_420_888 camera Image into an RGBA Bitmap. The planes are first repacked into one
 * NV21 byte array, rotated and padded top and bottom to the output height. RenderScript's
 * YUV-to-RGB intrinsic then converts that array. Buffers and allocations are cached and reused
 * while the output size stays the same.
 */
class YuvToRgbConverter(context: Context) {
    private val rs = RenderScript.create(context)
    private val scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))

    /**
     * Number of output pixels. It is both the size of the NV21 Y area and the offset where the
     * interleaved VU area begins.
     */
    private var pixelCount: Int = -1
    private lateinit var yuvBuffer: ByteBuffer
    private lateinit var inputAllocation: Allocation
    private lateinit var outputAllocation: Allocation

    /**
     * Starting at 0 makes the first call with a non-empty bitmap count as a size change and
     * allocate every lateinit buffer. A 0x0 bitmap on the first call would reach them unset.
     */
    private var lastWidth = 0
    private var lastHeight = 0

    private var rowBuffer = ByteArray(0)
    private var tempBuffer = arrayOf<ByteArray>()

    /**
     * Synchronized because every call writes into the same cached byte arrays and RenderScript
     * allocations, so two frames converted at once would overwrite each other's data.
     */
    @Synchronized
    fun yuvToRgb(image: Image, output: Bitmap, rotation: Int, copyBorder: Boolean) {
        // Only the output size is compared. The input crop height and row stride that size
        // tempBuffer are read at that moment, so the camera frame size must not change while the
        // output size stays the same.
        val sizeChanged = lastWidth != output.width || lastHeight != output.height

        // Ensure that the intermediate output byte buffer is allocated
        if (sizeChanged) {
            pixelCount = output.width * output.height

            // Bits per pixel is an average for YUV420888, since Y is always 8 bits, and UV share the rest.
            val pixelSizeBits = ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888)
            // YUV_420_888 averages 12 bits per pixel. For a 480x640 output, 307200 * 12 / 8 =
            // 460800 bytes: 307200 Y bytes followed by 153600 interleaved V/U bytes.
            yuvBuffer = ByteBuffer.allocateDirect(pixelCount * pixelSizeBits / 8)

            rowBuffer = ByteArray(image.planes[0].rowStride)

            val height = image.cropRect.height()
            // One row per crop row of the Y plane, each as wide as the Y row stride. The chroma
            // planes reuse the first h rows, which requires their row stride to be no larger.
            tempBuffer = Array(height) { ByteArray(image.planes[0].rowStride) }
        }

        yuvBuffer.rewind()

        // copy border of input
        if (copyBorder)
            // For rotations other than 0, 90, 180 and 270 neither method writes anything, so the
            // bytes left from the previous frame are converted again.
            imageToByteBufferCopyBorder(image, yuvBuffer.array(), rotation, sizeChanged, output.height)
        else
            imageToByteBuffer(image, yuvBuffer.array(), rotation, sizeChanged, output.height)

        // Ensure that the RenderScript inputs and outputs are allocated
        if (sizeChanged) {
            // The input allocation is typed as NV21, so the intrinsic reads the first pixelCount
            // bytes as Y and the rest as V/U pairs, matching the layout written above.
            val yuvElement = Type.Builder(rs, Element.YUV(rs)).setYuvFormat(ImageFormat.NV21).create().element
            inputAllocation = Allocation.createSized(rs, yuvElement, yuvBuffer.array().size)
            // Created from the bitmap, so it fixes the output size. It is rebuilt only together
            // with the buffers above.
            outputAllocation = Allocation.createFromBitmap(rs, output)
        }

        // Convert NV21 format YUV to RGB
        inputAllocation.copyFrom(yuvBuffer.array())
        scriptYuvToRgb.setInput(inputAllocation)
        scriptYuvToRgb.forEach(outputAllocation)
        // Copies the result into the bitmap passed in this call, which may be a different Bitmap
        // of the same size than the one the allocation was made from.
        outputAllocation.copyTo(output)

        lastWidth = output.width
        lastHeight = output.height
    }

    /**
     * Repacks the planes into NV21 with rotation, filling the rows added above and below the image
     * with black. Y is set to 0 and chroma to -128, which is 128 unsigned, the neutral value.
     */
    private fun imageToByteBuffer(image: Image, outputBuffer: ByteArray, rotation: Int, sizeChanged: Boolean, outputHeight: Int) {
        // アスペクト比を合わせるために入力画像の上下に枠をつけるが、その部分の
        // 画素値には既定値 (Y は 0、UV は -128) を設定する。

        image.format

        val imageCrop = image.cropRect
        val imagePlanes = image.planes

        // アスペクト比を合わせるために入力画像の上下に足すマージンの長さ [px]
        // このマージンの画素値を設定する
        //
        // >vvv>>>>>>>>>>>>>>>>>v<<<<<^^^^^^^^^^^^^^^^^^^^
        // α                                              α
        // ^                     image                    ^
        // α                                              α
        // >^^>>>>>>>>>>>>>>>>>^<<<<<vvvvvvvvvvvvvvvvvvvvv
        //
        val verticalBorderHeight = outputHeight - imageCrop.height()

        // Planes are taken in Y, U, V order. Plane 1 goes to odd offsets and plane 2 to even
        // offsets of the chroma area, giving NV21's V-then-U interleaving.
        imagePlanes.forEachIndexed { planeIndex, plane ->

            // Set input order (YYYYYYYYYY..., UUUUU..., VVVVV...)
            val outputStride: Int
            var outputOffset: Int
            when (planeIndex) {
                0 -> {
                    outputStride = 1
                    outputOffset = 0
                }
                // With pixelCount 307200, U bytes land at 307201, 307203, ... and V bytes (plane
                // 2) at 307200, 307202, ...
                1 -> {
                    outputStride = 2
                    // For NV21 format, U is in odd-numbered indices
                    outputOffset = pixelCount + 1
                }
                2 -> {
                    outputStride = 2

                    // For NV21 format, V is in even-numbered indices
                    outputOffset = pixelCount
                }
                else -> {
                    // Image contains more than 3 planes, something strange is going on
                    return@forEachIndexed
                }
            }

            val planeBuffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride

            // We have to divide the width and height by two if it's not the Y plane
            val planeCrop = if (planeIndex == 0) {
                imageCrop
            } else {
                // 4:2:0 chroma has half the resolution in both directions, and odd crop
                // coordinates round down.
                Rect(
                        imageCrop.left / 2,
                        imageCrop.top / 2,
                        imageCrop.right / 2,
                        imageCrop.bottom / 2
                )
            }

            var w = planeCrop.width()
            var h = planeCrop.height()

            // Reading only up to the last pixel keeps the last row from running past the buffer
            // end, where the trailing stride bytes may be absent. Example: w = 240 and pixelStride
            // = 2 give 479 bytes.
            val rowLength = if (pixelStride == 1 && outputStride == 1) {
                w
            } else {
                // Take into account that the stride may include data from pixels other than this
                // particular plane and row, and that could be between pixels and not after every
                // pixel:
                //
                // |---- Pixel stride ----|                    Row ends here --> |
                // | Pixel 1 | Other Data | Pixel 2 | Other Data | ... | Pixel N |
                //
                // We need to get (N-1) * (pixel stride bytes) per row + 1 byte for the last pixel
                (w - 1) * pixelStride + 1
            }

            // 垂直方向の追加枠は画像のアスペクト比から計算する
            // 最終的な画像のサイズは output{Width}x{Height} で指定されるものに
            // リサイズされるが、回転を前提とするとアスペクト比が逆になる
            //
            // LEFT, RIGHT に追加する枠の座標を合わせるために元画像の割合から計算する
            val borderPlaneHeight = verticalBorderHeight * h / imageCrop.height()

            // Now we're ready to start filling the buffer. First, we have to skip `planeCrop.top`
            // number of rows. Then, for each row, we have to skip `planeCrop.left` number of pixels
            // and copy `rowLength` bytes.
            //

            //////////////////////////////////////////////
            // コピーする回転全てに共通の前処理
            // アスペクト比を合わせるために上下にある枠を除外して tempBuffer に
            // コピーする
            //////////////////////////////////////////////
            for (row in 0 until h) {
                // position is set absolutely for each row because get() advances it by rowLength,
                // not by rowStride.
                planeBuffer.position(((row + planeCrop.top) * rowStride) + (planeCrop.left * pixelStride))

                // row 番目の行を tempBuffer にコピーする
                planeBuffer.get(tempBuffer[row], 0, rowLength)
            }

            // planeIndex == 0 は Y プレーンだがそれ以外 (UV) はすべて -128 (ByteBuffer においては128) にする
            val defaultValue = if (planeIndex == 0) 0 else (-128).toByte()
            // Every rotation writes w * (h + 2 * half) bytes per plane. Example: a 640x480 crop
            // and outputHeight 640 give verticalBorderHeight 160. For Y, borderPlaneHeight is 160
            // and half is 80, giving 640 * 640 bytes. For chroma, h is 240, borderPlaneHeight 80
            // and half 40, giving 320 * 320 bytes per plane. Y fills the NV21 Y area only when
            // this count equals pixelCount.
            when (rotation) {
                0 -> {
                    // 基準となる回転が0度

                    // 先に Y 軸方向のマージンを塗りつぶすのでそれぞれの半分を塗りつ
                    // ぶす
                    val half = borderPlaneHeight / 2

                    // 上半分
                    for (topRow in 0 until half) {
                        for (i in (w - 1) downTo 0) {
                            outputBuffer[outputOffset] = defaultValue.toByte()
                            outputOffset += outputStride
                        }
                    }

                    //////////////////////////////////////////////
                    // 実画像を回転してコピー (XY は左上、VU は最終出力の向き)
                    //
                    //  >>>>>>>>>>>>>>>>>>
                    // α                  α
                    // ^     image        ^
                    // α                  α
                    //  >>>>>>>>>>>>>>>>>>
                    //
                    //////////////////////////////////////////////
                    for (topRow in 0 until h) {
                        // Columns are read from right to left, so each output row is the matching
                        // input row reversed.
                        for (i in (w - 1) downTo 0) {
                            // i * pixelStride picks one sample per pixel and skips the bytes of
                            // the other chroma plane interleaved between them.
                            outputBuffer[outputOffset] = tempBuffer[topRow][i * pixelStride]
                            outputOffset += outputStride
                        }
                    }

                    // 下半分
                    for (topRow in 0 until half) {
                        for (i in (w - 1) downTo 0) {
                            outputBuffer[outputOffset] = defaultValue.toByte()
                            outputOffset += outputStride
                        }
                    }

                }
                // Each output row is built from one input column r: half border bytes, then the
                // column read from the bottom row up, then half border bytes. There are w such
                // rows, each h + 2 * half wide.
                90 -> {
                    val half = borderPlaneHeight / 2

                    //////////////////////////////////////////////
                    // 実画像を回転してコピー (XY は左上、VU は最終出力の向き)
                    //  >><<
                    // ^^  vv
                    //
                    //////////////////////////////////////////////
                    for (r in 0 until w) {
                        // 垂直方向の枠を描く
                        for (i in 0 until half) {
                            outputBuffer[outputOffset] = defaultValue.toByte()
                            outputOffset += outputStride
                        }
                        // 右から[相当の行を]コピー
                        for (i in (h - 1) downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[i][r * pixelStride]
                            outputOffset += outputStride
                        }
                        // 反対側の枠を描く
                        for (i in 0 until half) {
                            outputBuffer[outputOffset] = defaultValue.toByte()
                            outputOffset += outputStride
                        }
                    }
                }
                180 -> {
                    // 上下反転

                    // 先に Y 軸方向のマージンを塗りつぶすのでそれぞれの半分を塗りつ
                    // ぶす
                    val half = borderPlaneHeight / 2

                    // 下半分
                    for (topRow in 0 until half) {
                        for (i in 0 until w) {
                            outputBuffer[outputOffset] = defaultValue.toByte()
                            outputOffset += outputStride
                        }
                    }

                    //////////////////////////////////////////////
                    // 実画像を回転してコピー (XY は左上、VU は最終出力の向き)
                    //
                    //  >>>>>>>>>>>>>>>>>>
                    // α                  α
                    // ^     image        ^
                    // α                  α
                    //  >>>>>>>>>>>>>>>>>>
                    //
                    //////////////////////////////////////////////
                    for (topRow in h - 1 downTo 0) {
                        // Rows are taken from last to first while columns keep their left-to-right
                        // order.
                        for (i in 0 until w) {
                            outputBuffer[outputOffset] = tempBuffer[topRow][i * pixelStride]
                            outputOffset += outputStride
                        }
                    }

                    // 上半分
                    for (topRow in 0 until half) {
                        for (i in 0 until w) {
                            outputBuffer[outputOffset] = defaultValue.toByte()
                            outputOffset += outputStride
                        }
                    }
                }
                // Same row layout as the 90 case, but output rows start from the last input
                // column.
                270 -> {
                    val half = borderPlaneHeight / 2

                    /////////////////////////////////////////////
                    // 実画像を回転してコピー (XY は左上、VU は最終出力の向き)
                    //
                    // vv  ^^
                    //  <<>>
                    ////////////////////////////////////////////
                    for (r in (w - 1) downTo 0) {
                        // 垂直方向の枠を描く
                        for (i in 0 until half) {
                            outputBuffer[outputOffset] = defaultValue.toByte()
                            outputOffset += outputStride
                        }
                        // 下から[相当の行を]コピー
                        for (i in (h - 1) downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[i][r * pixelStride]
                            outputOffset += outputStride
                        }
                        // 反対側の枠を描く
                        for (i in 0 until half) {
                            outputBuffer[outputOffset] = defaultValue.toByte()
                            outputOffset += outputStride
                        }
                    }
                }
            }
        }
    }

    /**
     * Same repacking as imageToByteBuffer, except the added rows repeat the first or last row of
     * the image instead of being black.
     */
    private fun imageToByteBufferCopyBorder(image: Image, outputBuffer: ByteArray, rotation: Int, sizeChanged: Boolean, outputHeight: Int) {
        image.format

        val imageCrop = image.cropRect
        val imagePlanes = image.planes

        // アスペクト比を合わせるために入力画像の上下に足(filling)すマージンの長さ [px]
        // このマージンの画素値は既存の画像の外枠の画素値を用いる
        //
        // >vvv>>>>>>>>>>>>>>>>>v<<<<<^^^^^^^^^^^^^^^^^^^^
        // α                                              α
        // ^                     image                    ^
        // α                                              α
        // >^^>>>>>>>>>>>>>>>>>^<<<<<vvvvvvvvvvvvvvvvvvvvv
        //
        val verticalBorderHeight = outputHeight - imageCrop.height()

        imagePlanes.forEachIndexed { planeIndex, plane ->

            // Set input order (YYYYYYYYYY..., UUUUU..., VVVVV...)
            val outputStride: Int
            var outputOffset: Int
            when (planeIndex) {
                0 -> {
                    outputStride = 1
                    outputOffset = 0
                }
                1 -> {
                    outputStride = 2
                    // For NV21 format, U is in odd-numbered indices
                    outputOffset = pixelCount + 1
                }
                2 -> {
                    outputStride = 2

                    // For NV21 format, V is in even-numbered indices
                    outputOffset = pixelCount
                }
                else -> {
                    // Image contains more than 3 planes, something strange is going on
                    return@forEachIndexed
                }
            }

            val planeBuffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride

            // We have to divide the width and height by two if it's not the Y plane
            val planeCrop = if (planeIndex == 0) {
                imageCrop
            } else {
                Rect(
                        imageCrop.left / 2,
                        imageCrop.top / 2,
                        imageCrop.right / 2,
                        imageCrop.bottom / 2
                )
            }

            var w = planeCrop.width()
            var h = planeCrop.height()

            val rowLength = if (pixelStride == 1 && outputStride == 1) {
                w
            } else {
                // Take into account that the stride may include data from pixels other than this
                // particular plane and row, and that could be between pixels and not after every
                // pixel:
                //
                // |---- Pixel stride ----|                    Row ends here --> |
                // | Pixel 1 | Other Data | Pixel 2 | Other Data | ... | Pixel N |
                //
                // We need to get (N-1) * (pixel stride bytes) per row + 1 byte for the last pixel
                (w - 1) * pixelStride + 1
            }

            // 垂直方向の追加枠は画像のアスペクト比から計算する
            // 最終的な画像のサイズは output{Width}x{Height} で指定されるものに
            // リサイズされるが、回転を前提とするとアスペクト比が逆になる
            //
            // LEFT, RIGHT に追加する枠の座標を合わせるために元画像の割合から計算する
            val borderPlaneHeight = verticalBorderHeight * h / imageCrop.height()

            // Now we're ready to start filling the buffer. First, we have to skip `planeCrop.top`
            // number of rows. Then, for each row, we have to skip `planeCrop.left` number of pixels
            // and copy `rowLength` bytes.
            //

            //////////////////////////////////////////////
            // コピーする回転全てに共通の前処理
            // アスペクト比を合わせるために上下にある枠を除外して tempBuffer に
            // コピーする
            //////////////////////////////////////////////
            for (row in 0 until h) {
                planeBuffer.position(((row + planeCrop.top) * rowStride) + (planeCrop.left * pixelStride))

                // row 番目の行を tempBuffer にコピーする
                planeBuffer.get(tempBuffer[row], 0, rowLength)
            }

            when (rotation) {
                0 -> {
                    // 基準となる回転が0度

                    // 先に Y 軸方向のマージンを塗りつぶすのでそれぞれの半分を塗りつ
                    // ぶす
                    val half = borderPlaneHeight / 2

                    // 上半分
                    for (topRow in 0 until half) {
                        for (i in (w - 1) downTo 0) {
                            // Top border rows repeat row 0, the row that follows them.
                            outputBuffer[outputOffset] = tempBuffer[0][i * pixelStride]
                            outputOffset += outputStride
                        }
                    }

                    //////////////////////////////////////////////
                    // 実画像を回転してコピー (XY は左上、VU は最終出力の向き)
                    //
                    //  >>>>>>>>>>>>>>>>>>
                    // α                  α
                    // ^     image        ^
                    // α                  α
                    //  >>>>>>>>>>>>>>>>>>
                    //
                    //////////////////////////////////////////////
                    for (topRow in 0 until h) {
                        for (i in (w - 1) downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[topRow][i * pixelStride]
                            outputOffset += outputStride
                        }
                    }

                    // 下半分
                    for (topRow in 0 until half) {
                        for (i in (w - 1) downTo 0) {
                            // Bottom border rows repeat the last row, the row just before them.
                            outputBuffer[outputOffset] = tempBuffer[h - 1][i * pixelStride]
                            outputOffset += outputStride
                        }
                    }

                }
                90 -> {
                    val half = borderPlaneHeight / 2

                    //////////////////////////////////////////////
                    // 垂直方向に拡張する枠はそれぞれ実画像の左右にある色を使ってコピー
                    //  vvvv
                    //  >><<
                    //  ^^^^
                    //
                    //////////////////////////////////////////////
                    for (r in 0 until w) {

                        // 上から垂直方向の枠を描く
                        for (i in 0 until half) {
                            // The image part of each output row starts at row h - 1, so the
                            // leading border repeats that row's sample.
                            outputBuffer[outputOffset] = tempBuffer[h - 1][r * pixelStride]
                            outputOffset += outputStride
                        }

                        //////////////////////////////////////////////
                        // 実画像を回転してコピー
                        //
                        //
                        //  >><<
                        // ^^  vv
                        //
                        //////////////////////////////////////////////

                        // 右から[相当の行を]コピー
                        for (i in (h - 1) downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[i][r * pixelStride]
                            outputOffset += outputStride
                        }

                        // 下から垂直方向の枠を描く
                        for (i in 0 until half) {
                            outputBuffer[outputOffset] = tempBuffer[0][r * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                }
                180 -> {
                    // 上下反転

                    // 先に Y 軸方向のマージンを塗りつぶすのでそれぞれの半分を塗りつ
                    // ぶす
                    val half = borderPlaneHeight / 2

                    // 下半分
                    for (topRow in 0 until half) {
                        for (i in 0 until w) {
                            // Written first because the image follows bottom-up, so the last row
                            // sits next to this border.
                            outputBuffer[outputOffset] = tempBuffer[h - 1][i * pixelStride]
                            outputOffset += outputStride
                        }
                    }

                    //////////////////////////////////////////////
                    // 実画像を回転してコピー (XY は左上、VU は最終出力の向き)
                    //
                    //  >>>>>>>>>>>>>>>>>>
                    // α                  α
                    // ^     image        ^
                    // α                  α
                    //  >>>>>>>>>>>>>>>>>>
                    //
                    //////////////////////////////////////////////
                    for (topRow in h - 1 downTo 0) {
                        for (i in 0 until w) {
                            outputBuffer[outputOffset] = tempBuffer[topRow][i * pixelStride]
                            outputOffset += outputStride
                        }
                    }

                    // 上半分
                    for (topRow in 0 until half) {
                        for (i in 0 until w) {
                            outputBuffer[outputOffset] = tempBuffer[0][i * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                }
                270 -> {
                    val half = borderPlaneHeight / 2

                    //////////////////////////////////////////////
                    // 垂直方向に拡張する枠はそれぞれ実画像の左右にある色を使ってコピー
                    //  vvvv
                    //  >><<
                    //  ^^^^
                    //
                    //////////////////////////////////////////////
                    for (r in (w - 1) downTo 0) {

                        // 最終行の画素で垂直方向の枠を描く
                        for (i in 0 until half) {
                            // The image part of each output row starts at row h - 1, so the
                            // leading border repeats that row's sample.
                            outputBuffer[outputOffset] = tempBuffer[h - 1][r * pixelStride]
                            outputOffset += outputStride
                        }

                        //////////////////////////////////////////////
                        // 実画像を回転してコピー (XY は左上、VU は最終出力の向き)
                        //
                        // vv  ^^
                        //  <<>>
                        ////////////////////////////////////////////

                        // 下から[相応の行を]コピー
                        for (i in (h - 1) downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[i][r * pixelStride]
                            outputOffset += outputStride
                        }

                        // 先頭行の画素で垂直方向の枠を描く
                        for (i in 0 until half) {
                            outputBuffer[outputOffset] = tempBuffer[0][r * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                }
            }
        }
    }
}
