package com.dorrelix.library.common.camera.overlay

import android.graphics.Color

/** Face dots take the analysing colour, mesh lines the processing colour. */
data class OverlayConfig(
    val isOverlayVisible: Boolean = true,
    val overlayType: OverlayType = OverlayType.DOTS,
    val overlayProcessingColor: Int = Color.WHITE,
    val overlayAnalysingColor: Int = Color.YELLOW
)
