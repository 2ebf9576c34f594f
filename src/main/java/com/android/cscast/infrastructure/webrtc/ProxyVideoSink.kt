package com.android.cscast.infrastructure.webrtc

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Hands each frame on to its target; frames are dropped while there is none.
 */
class ProxyVideoSink : VideoSink {
    @Volatile
    private var target: VideoSink? = null

    fun setTarget(target: VideoSink?) {
        this.target = target
    }

    override fun onFrame(frame: VideoFrame) {
        target?.onFrame(frame)
    }
}
