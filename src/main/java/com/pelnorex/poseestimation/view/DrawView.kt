/*
 * Paints the pose skeleton as its own frame. setDrawPoint stores a copied point table and render
 * invalidates the view. onDraw then fills the background and scales each point from model-output
 * units to view pixels. It draws bones and dots only for parts whose confidence is above the
 * threshold.
 */
package com.pelnorex.poseestimation.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.pelnorex.poseestimation.BodyPartEnum
import com.pelnorex.poseestimation.R

/**
 * Draws the skeleton over the preview: one dot per confident part and a bone between two confident
 * parts, each in its part's colour. Points are in model-output units; setDrawPoint's ratio
 * (outputW / inputW) maps them onto the model-input image of setImgSize, which is stretched over
 * the view.
 */
class DrawView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * The sizes start at 1 so that onDraw's division is defined before setImgSize runs.
     */
    private var imgWidth = 1
    private var imgHeight = 1
    private var ratioWidth = 0
    private var ratioHeight = 0
    private var points: Array<FloatArray>? = null
    private var ratio = 1f
    private var threshold = 0.0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 6f }

    /** Part colours in BodyPartEnum order. */
    private val colors = intArrayOf(
        R.color.color_top, R.color.color_neck, R.color.color_r_shoulder, R.color.color_r_elbow,
        R.color.color_r_wrist, R.color.color_l_shoulder, R.color.color_l_elbow, R.color.color_l_wrist,
        R.color.color_r_hip, R.color.color_r_knee, R.color.color_r_ankle, R.color.color_l_hip,
        R.color.color_l_knee, R.color.color_l_ankle
    ).map { ContextCompat.getColor(context, it) }

    fun setImgSize(width: Int, height: Int) {
        imgWidth = width
        imgHeight = height
        requestLayout()
    }

    fun setAspectRatio(width: Int, height: Int) {
        // Zero is allowed; only negative sizes throw IllegalArgumentException.
        require(!(width < 0 || height < 0)) { "Size cannot be negative." }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    /** points holds rows X, Y and confidence, one column per BodyPartEnum ordinal. */
    fun setDrawPoint(points: Array<FloatArray>, ratio: Float, threshold: Double) {
        // The rows are copied, so the caller can reuse its arrays for the next frame without
        // changing what is drawn.
        this.points = points.map { it.copyOf() }.toTypedArray()
        this.ratio = ratio
        this.threshold = threshold
    }

    /**
     * setDrawPoint alone does not redraw; this invalidation does.
     */
    fun render() = invalidate()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before the first setDrawPoint nothing is painted, not even the background.
        val p = points ?: return
        canvas.drawColor(ContextCompat.getColor(context, R.color.color_background))
        // Worked case: a view 720 wide, a model input of 192 and an output of 96 give ratio 0.5,
        // so x 48 becomes 48 * 720 / 192 / 0.5 = 360, the view's centre.
        val sx = width.toFloat() / imgWidth / ratio
        val sy = height.toFloat() / imgHeight / ratio
        // A confidence equal to the threshold counts as not seen.
        fun seen(i: Int) = p[2][i] > threshold
        // Bones are drawn first so that the dots cover their ends; each bone takes the colour of
        // its second part.
        for ((a, b) in BONES) {
            if (seen(a) && seen(b)) {
                paint.color = colors[b]
                canvas.drawLine(p[0][a] * sx, p[1][a] * sy, p[0][b] * sx, p[1][b] * sy, paint)
            }
        }
        for (i in p[0].indices) {
            if (seen(i)) {
                paint.color = colors[i]
                canvas.drawCircle(p[0][i] * sx, p[1][i] * sy, 8f, paint)
            }
        }
    }

    companion object {
        /**
         * Thirteen parent-child pairs, turned into ordinals once so that onDraw can index the
         * point rows directly.
         */
        private val BONES = listOf(
            BodyPartEnum.top to BodyPartEnum.neck,
            BodyPartEnum.neck to BodyPartEnum.rShoulder, BodyPartEnum.rShoulder to BodyPartEnum.rElbow,
            BodyPartEnum.rElbow to BodyPartEnum.rWrist, BodyPartEnum.neck to BodyPartEnum.lShoulder,
            BodyPartEnum.lShoulder to BodyPartEnum.lElbow, BodyPartEnum.lElbow to BodyPartEnum.lWrist,
            BodyPartEnum.neck to BodyPartEnum.rHip, BodyPartEnum.rHip to BodyPartEnum.rKnee,
            BodyPartEnum.rKnee to BodyPartEnum.rAnkle, BodyPartEnum.neck to BodyPartEnum.lHip,
            BodyPartEnum.lHip to BodyPartEnum.lKnee, BodyPartEnum.lKnee to BodyPartEnum.lAnkle
        ).map { it.first.ordinal to it.second.ordinal }
    }
}
