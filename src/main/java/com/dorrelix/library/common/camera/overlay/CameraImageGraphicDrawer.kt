package com.dorrelix.library.common.camera.overlay

import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Graphic drawer to draw a camera image as background of the [GraphicOverlay].
 */
class CameraImageGraphicDrawer(private val bitmap: Bitmap) : GraphicDrawer {

    override fun draw(canvas: Canvas, graphic: GraphicOverlay.Graphic, overlayConfig: OverlayConfig) {
        // The graphic's matrix maps bitmap pixels onto the overlay; null paint draws with
        // defaults.
        canvas.drawBitmap(bitmap, graphic.transformationMatrix, null)
    }
}
