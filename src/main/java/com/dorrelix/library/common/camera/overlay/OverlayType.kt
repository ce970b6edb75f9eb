package com.dorrelix.library.common.camera.overlay

/** Ordinals match the RppgCameraView overlayType attribute's values. */
enum class OverlayType {
    NONE, DOTS, DELAUNEY
}
