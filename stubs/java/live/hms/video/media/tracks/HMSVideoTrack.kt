/* Stand-in for the 100ms SDK's video track: no media flows on the JVM, so its sinks get no frames. */
package live.hms.video.media.tracks

import org.webrtc.VideoSink

open class HMSVideoTrack {
    open fun addSink(sink: VideoSink) {}

    open fun removeSink(sink: VideoSink) {}
}
