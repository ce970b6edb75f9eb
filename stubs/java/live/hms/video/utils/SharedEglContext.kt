/*
 * Stand-in for the 100ms SDK's EGL context shared by its renderers. The JVM has no EGL display, so
 * there is none to share: each renderer makes its own.
 */
package live.hms.video.utils

import org.webrtc.EglBase

object SharedEglContext {
    val context: EglBase.Context? = null
}
