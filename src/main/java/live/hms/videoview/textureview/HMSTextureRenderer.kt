/*
 * Renders a video track's frames onto a TextureView's SurfaceTexture through a WebRTC
 * SurfaceEglRenderer that shares the SDK's EGL context. The public track and listener methods only
 * forward to a lazily built VideoTrackManager. That manager is handed callbacks to create, release
 * and clear the renderer, so it decides when init and release run. Renderer events are posted back
 * to the main looper, where init and release are also required to run.
 */
package live.hms.videoview.textureview

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.CountDownLatch
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.utils.SharedEglContext
import live.hms.videoview.VideoViewStateChangeListener
import live.hms.videoview.common.VideoTrackManager
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceEglRenderer
import org.webrtc.ThreadUtils

/**
 * Uses SurfaceEglRenderer to render the YUV frames onto a SurfaceTexture.
 *
 * @property surfaceTexture SurfaceTexture used for rendering onto TextureView
 * @property renderer SurfaceEglRenderer for rendering frames
 */
class HMSTextureRenderer(
    private val surfaceTexture: SurfaceTexture
) {

    val TAG = "HMSTextureRenderer"

    /**
     * The first callback force-unwraps renderer, so it throws if the manager asks for it before
     * init or after release.
     */
    private val videoTrackManager: VideoTrackManager by lazy {
        VideoTrackManager(
            { renderer!! },
            { init() },
            {
                release()
            },
            {
                renderer?.clearImage()
            },
            false
        )
    }


    /**
     * Stays null until init finishes and again after release; release uses the null check to
     * ignore calls made without a matching init.
     */
    @JvmField
    internal var renderer: SurfaceEglRenderer? = null

    internal fun init() {
        val renderer = SurfaceEglRenderer(UUID.randomUUID().toString())
        ThreadUtils.checkIsOnMainThread()
        renderer.init(
            SharedEglContext.context,
            object : RendererCommon.RendererEvents {
                override fun onFirstFrameRendered() {
                    // Posted to the main looper so the manager is always called on the main
                    // thread, the same thread that init and release require.
                    Handler(Looper.getMainLooper()).post {
                        videoTrackManager.onFirstFrameRendered()
                    }
                }
                override fun onFrameResolutionChanged(
                    videoWidth: Int,
                    videoHeight: Int,
                    rotate: Int
                ) {
                    // With rotate 90 and a 640x480 frame, width and height swap to 480x640; with 0
                    // or 180 they stay 640x480.
                    val swappedDimensions = rotate % 180 != 0
                    val rotatedWidth = if (swappedDimensions) videoHeight else videoWidth
                    val rotatedHeight = if (swappedDimensions) videoWidth else videoHeight
                    Handler(Looper.getMainLooper()).post {
                        videoTrackManager.onFrameResolutionChanged(rotatedWidth, rotatedHeight, rotate)
                        // Matches the texture's buffer size to the rotated frame so the surface is
                        // sized to the upright image.
                        surfaceTexture.setDefaultBufferSize(rotatedWidth, rotatedHeight)
                    }
                }
            },
            EglBase.CONFIG_PLAIN,
            GlRectDrawer()
        )
        // The field is assigned only after the EGL surface exists, so a non-null renderer always
        // has a surface.
        renderer.createEglSurface(surfaceTexture)
        this.renderer = renderer
    }

    /**
     * Releases the EglSurface, then [renderer] itself (its render thread and EGL context), and
     * clears the field, so the next [init] makes a new one.
     * NOTE: should only be called by owner that originally called [init]
     */
    internal fun release() {
        if(renderer==null){
            Log.d(TAG, "HMSTextureRenderer Release called without init ")
            return
        }
        ThreadUtils.checkIsOnMainThread()
        // Blocks the main thread until the EGL surface is released, so the renderer is released
        // only after that.
        val completionLatch = CountDownLatch(1)
        renderer?.releaseEglSurface { completionLatch.countDown() }
        ThreadUtils.awaitUninterruptibly(completionLatch)
        renderer?.release()
        renderer = null
    }

    fun removeTrack() {
        videoTrackManager.removeTrack()
    }

    fun getTrack(): HMSVideoTrack? {
        return videoTrackManager.currentTrack
    }

    fun addTrack(videoTrack: HMSVideoTrack) {
        videoTrackManager.addTrack(videoTrack)
    }

    fun addTrack(videoTrack: HMSVideoTrack, forceAddToSink: Boolean = false) {
        videoTrackManager.addTrack(videoTrack, forceAddToSink)
    }

    fun addVideoViewStateChangeListener(listener: VideoViewStateChangeListener?) {
        videoTrackManager.videoViewStateChangeListener = listener
    }

    fun disableAutoSimulcastLayerSelect(shouldDisable:Boolean){
        videoTrackManager.disableAutoSimulcastLayerSelect(shouldDisable)
    }

    /**
     * Updates VideoTrackManager with new display dimensions.
     */
    fun displayResolution(width: Int, height: Int) {
        // Forwards the view's display size to the manager.
        videoTrackManager.onSizeChanged(width, height)
    }
}
