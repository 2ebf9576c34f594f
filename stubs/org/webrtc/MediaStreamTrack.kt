/*
 * Stand-in for the org.webrtc media types (the native WebRTC library cannot load on a JVM): remote tracks, their
 * receivers and transceivers, video sinks and frames - the members the app calls. A video track hands each frame
 * that arrives on the PeerConnection stand-in's link to its sinks while it is enabled.
 */
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList

abstract class MediaStreamTrack(private val id: String, private val kind: String) {
    @Volatile private var enabled = true

    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}

class AudioTrack(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND)

class VideoTrack(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    internal fun deliver(frame: VideoFrame) {
        if (enabled()) sinks.forEach { it.onFrame(frame) }
    }
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class VideoFrame(val buffer: Buffer) {
    class Buffer(val width: Int, val height: Int)
}

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver(val receiver: RtpReceiver)
