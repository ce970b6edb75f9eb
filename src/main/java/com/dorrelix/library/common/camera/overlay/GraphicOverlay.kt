/*
 * Draws face graphics over the camera preview. Callers add and clear GraphicDrawers under the
 * graphics lock. Before the drawers run, onDraw rebuilds one shared image-to-view matrix from the
 * image size, the flip flag and the view size. Each drawer then runs with that matrix and the
 * current config.
 */
package com.dorrelix.library.common.camera.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.View

/**
 * A view over the camera preview that draws graphics given in image pixels. Each graphic's matrix
 * scales the image to fill the view, centred, and mirrors it for a flipped (front camera) image.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val graphics = mutableListOf<Graphic>()
    private val imageToView = Matrix()
    private var config = OverlayConfig()
    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false

    inner class Graphic(private val drawer: GraphicDrawer) {
        /**
         * Every graphic returns this same matrix, which onDraw recomputes before each drawing
         * pass.
         */
        val transformationMatrix: Matrix get() = imageToView

        fun draw(canvas: Canvas) = drawer.draw(canvas, this, config)
    }

    fun clear() {
        synchronized(graphics) { graphics.clear() }
        postInvalidate()
    }

    fun add(drawer: GraphicDrawer) {
        synchronized(graphics) { graphics.add(Graphic(drawer)) }
        postInvalidate()
    }

    fun setImageSourceInfo(width: Int, height: Int, isFlipped: Boolean) {
        imageWidth = width
        imageHeight = height
        isImageFlipped = isFlipped
        postInvalidate()
    }

    fun setConfig(config: OverlayConfig) {
        this.config = config
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!config.isOverlayVisible || imageWidth <= 0 || imageHeight <= 0) return
        // The larger ratio fills the view and crops the overflow: a 480x640 image in a 1080x1920
        // view gives scale max(2.25, 3) = 3, so the image becomes 1440x1920 and is shifted left by
        // 180.
        val scale = maxOf(width.toFloat() / imageWidth, height.toFloat() / imageHeight)
        imageToView.setScale(scale, scale)
        imageToView.postTranslate((width - imageWidth * scale) / 2, (height - imageHeight * scale) / 2)
        // Mirroring comes last, about the view centre, so it flips the image after it has been
        // scaled and placed.
        if (isImageFlipped) imageToView.postScale(-1f, 1f, width / 2f, height / 2f)
        synchronized(graphics) { graphics.forEach { it.draw(canvas) } }
    }
}
