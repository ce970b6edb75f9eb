/* Stand-in for the 100ms SDK's listener of a video view's rendering state. */
package live.hms.videoview

interface VideoViewStateChangeListener {
    fun onFirstFrameRendered() {}

    fun onResolutionChange(newWidth: Int, newHeight: Int) {}
}
