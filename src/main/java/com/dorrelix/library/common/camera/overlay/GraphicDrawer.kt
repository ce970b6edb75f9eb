package com.dorrelix.library.common.camera.overlay

import android.graphics.Canvas

/** Draws one layer of the [GraphicOverlay]. */
interface GraphicDrawer {
    fun draw(canvas: Canvas, graphic: GraphicOverlay.Graphic, overlayConfig: OverlayConfig)
}
