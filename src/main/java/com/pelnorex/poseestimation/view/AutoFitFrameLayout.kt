package com.pelnorex.poseestimation.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

class AutoFitFrameLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {
    private var mRatioWidth = 1
    private var mRatioHeight = 1
    /**
     * Sets the aspect ratio for this view.
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    fun setAspectRatio(width: Int, height: Int) {
        // Zero is accepted; only negative values are rejected.
        require(!(width < 0 || height < 0)) { "Size cannot be negative." }
        mRatioWidth = width
        mRatioHeight = height
        // Triggers a new measure pass with the stored ratio.
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        Log.d("Height", "Setting width and height $width: $height")
        // Takes the full size the parent offers.
        setMeasuredDimension(width, height)
    }
}
