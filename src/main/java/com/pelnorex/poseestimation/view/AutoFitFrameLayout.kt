package com.pelnorex.poseestimation.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

class AutoFitFrameLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {
    private var mRatioWidth = 0
    private var mRatioHeight = 0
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
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        // With a ratio set, the layout and its children take the largest size of that ratio that
        // fits the parent's.
        if (0 != mRatioWidth && 0 != mRatioHeight) {
            if (width < height * mRatioWidth / mRatioHeight) height = width * mRatioHeight / mRatioWidth
            else width = height * mRatioWidth / mRatioHeight
        }
        Log.d("Height", "Setting width and height $width: $height")
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
