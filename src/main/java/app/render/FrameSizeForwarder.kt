/*
 * Forwards each video frame to a target renderer, and calls the size callback whenever the frame
 * buffer's width or height differs from the last size seen.
 */
package app.render

import org.webrtc.VideoSink

class FrameSizeForwarder(
    val sizeListener: ((Int, Int) -> Unit)?
) : VideoSink {
    @Volatile
    var target: org.webrtc.SurfaceViewRenderer? = null
    @Volatile
    var width: Int = 0
    @Volatile
    var height: Int = 0

    override fun onFrame(frame: org.webrtc.VideoFrame) {
            // Until a target is set, frames are dropped and no size is tracked.
            val target = this.target ?: return
            val w = frame.buffer.width
            val h = frame.buffer.height
            if (sizeListener != null && (w != width || h != height)) {
                width = w
                height = h
                sizeListener.invoke(w, h)
            }
            target.onFrame(frame)
        }
}
