/*
 * Hosts the camera preview and face overlay inflated from a layout. Overlay settings come from XML
 * attributes, and a CameraConfig arrives later from the manager through initCamera. In debug mode
 * a lazily built white FPS label is attached and fed by an RppgBench listener; leaving debug mode
 * unregisters the listener and removes the label. Caller FPS callbacks are wrapped in their own
 * listeners and tracked in a map so they can all be unregistered together.
 */
package com.dorrelix.library.common.camera

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.camera.view.PreviewView

import com.dorrelix.library.common.R
import com.dorrelix.library.common.bench.CameraIntervalFpsListener
import com.dorrelix.library.common.bench.RppgBench
import com.dorrelix.library.common.camera.overlay.GraphicOverlay
import com.dorrelix.library.common.camera.overlay.OverlayConfig
import com.dorrelix.library.common.camera.overlay.OverlayType

class RppgCameraView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private val fpsTextView: TextView by lazy {
        TextView(context).apply {
            id = generateViewId()
            setBackgroundColor(Color.WHITE)
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(getDp(16), getDp(16), 0, 0)
            }
        }
    }

    /**
     * Kept as a separate Lazy so applyConfig can test isInitialized and avoid creating a listener
     * only to remove it.
     */
    private val fpsListenerDelegate = lazy {
        CameraIntervalFpsListener {
            // The childCount checks here and in applyConfig treat two children as no label and
            // three as label attached, so the label is added at most once.
            if (childCount == 2) addView(fpsTextView)
            fpsTextView.text = "$it FPS"
        }
    }

    private val fpsListener: CameraIntervalFpsListener by fpsListenerDelegate

    private val fpsCallbackMap = mutableMapOf<FpsCallback, CameraIntervalFpsListener>()

    val overlay: GraphicOverlay
    private val preview: PreviewView
    var cameraConfig = CameraConfig()

    private fun getDp(dp: Int): Int {
        // Converts using the system display density, e.g. 16 dp at density 2.0 gives 32 px, with
        // any fraction truncated.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    init {
        val view = View.inflate(context, R.layout.view_camera, this)
        overlay = view.findViewById<GraphicOverlay>(R.id.cameraOverlay)!!
        preview = view.findViewById<PreviewView>(R.id.preview)!!
        if (attrs != null) {
            applyAttrs(attrs)
        }
        // Runs with the default CameraConfig; initCamera reapplies it once the real config
        // arrives.
        applyConfig()
    }

    private fun applyConfig() {
        if (cameraConfig.isDebug) RppgBench.addListener(fpsListener)
        else {
            if (fpsListenerDelegate.isInitialized()) RppgBench.removeListener(fpsListener)
            if (childCount == 3) removeView(fpsTextView)
        }
    }

    private fun applyAttrs(attrs: AttributeSet) {
        // Missing attributes fall back to a visible DOTS overlay with white processing and yellow
        // analysing colours; the overlay type integer indexes OverlayType by ordinal.
        context.obtainStyledAttributes(
            attrs,
            R.styleable.RppgCameraView,
            0,
            0
        ).also { array ->
            val overlayConfig = OverlayConfig(
                isOverlayVisible = array.getBoolean(
                    R.styleable.RppgCameraView_overlayVisible,
                    true
                ),
                overlayType = OverlayType.values()[array.getInt(
                    R.styleable.RppgCameraView_overlayType,
                    OverlayType.DOTS.ordinal
                )],
                overlayProcessingColor = array.getColorOrNull(R.styleable.RppgCameraView_ovelayProcessingColor)
                    ?: Color.WHITE,
                overlayAnalysingColor = array.getColorOrNull(R.styleable.RppgCameraView_ovelayAnalysingColor)
                    ?: Color.YELLOW
            )
            setOverlayConfig(overlayConfig)
        }
    }

    private fun TypedArray.getColorOrNull(attribute: Int): Int? {
        // hasValue separates an unset colour from one explicitly set to white, so the caller's own
        // default applies when the attribute is absent.
        return if (hasValue(attribute)) getColor(attribute, Color.WHITE) else null
    }

    fun setOverlayConfig(overlayConfig: OverlayConfig) {
        overlay.setConfig(overlayConfig)
    }

    fun addFpsCallback(callback: FpsCallback) {
        val interval = CameraIntervalFpsListener {
            callback.onMeasured(it)
        }
        // One wrapper is kept per callback, so adding the same callback again overwrites the
        // stored wrapper.
        fpsCallbackMap[callback] = interval
        RppgBench.addListener(interval)
    }

    /** Unregisters every callback that addFpsCallback registered, once the view is dropped. */
    fun removeFpsCallbacks() {
        fpsCallbackMap.values.forEach { RppgBench.removeListener(it) }
        fpsCallbackMap.clear()
    }

    internal fun initCamera(cameraConfig: CameraConfig) {
        // Replaces the config set in init and reruns applyConfig, so the debug FPS label follows
        // the new isDebug value.
        this.cameraConfig = cameraConfig
        applyConfig()
    }
}
