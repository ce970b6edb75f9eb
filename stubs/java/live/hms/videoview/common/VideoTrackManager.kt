/*
 * Stand-in for the 100ms SDK's manager of the track a video view shows. It sets the renderer up for
 * the first track, makes it the track's sink, tears it down when the track goes, and passes the
 * renderer's events to the view's listener. Simulcast layers are not chosen here: no room sends any.
 */
package live.hms.videoview.common

import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.videoview.VideoViewStateChangeListener
import org.webrtc.VideoSink

class VideoTrackManager(
    private val renderer: () -> VideoSink,
    private val init: () -> Unit,
    private val release: () -> Unit,
    private val clearFrame: () -> Unit,
    @Suppress("UNUSED_PARAMETER") flag: Boolean,
) {
    var currentTrack: HMSVideoTrack? = null
        private set
    var videoViewStateChangeListener: VideoViewStateChangeListener? = null
    private var initialized = false

    fun addTrack(track: HMSVideoTrack, forceAddToSink: Boolean = false) {
        if (track === currentTrack && !forceAddToSink) return
        if (!initialized) {
            init()
            initialized = true
        }
        currentTrack?.removeSink(renderer())
        track.addSink(renderer())
        currentTrack = track
    }

    fun removeTrack() {
        val track = currentTrack ?: return
        track.removeSink(renderer())
        currentTrack = null
        clearFrame()
        release()
        initialized = false
    }

    fun onFirstFrameRendered() {
        videoViewStateChangeListener?.onFirstFrameRendered()
    }

    fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
        videoViewStateChangeListener?.onResolutionChange(width, height)
    }

    fun onSizeChanged(width: Int, height: Int) {}

    fun disableAutoSimulcastLayerSelect(disable: Boolean) {}
}
