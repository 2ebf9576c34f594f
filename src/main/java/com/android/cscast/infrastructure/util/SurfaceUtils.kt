package com.android.cscast.infrastructure.util

import android.content.Context
import android.view.ViewGroup
import app.render.StreamRenderer
import control.RenderManager
import control.TouchController
import kotlinx.coroutines.CoroutineScope
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * The engine's view of the picture: a thin layer over RenderManager and StreamRenderer.
 */
object SurfaceUtils {
    interface Listener {
        fun onHeartBeat()
        fun onCloseByPeer()
    }

    @Volatile
    private var listener: Listener? = null
    @Volatile
    private var renderManager: RenderManager? = null

    fun setListener(l: Listener?) {
        listener = l
    }

    fun init(context: Context, eglBase: EglBase) {
        renderManager = RenderManager().apply { initRenderer(context, eglBase.eglBaseContext) }
    }

    fun getSurfaceView(): SurfaceViewRenderer =
        StreamRenderer.renderer ?: error("SurfaceUtils.init must run first")

    /** Called once the renderer is in its container: that container sizes the touch area. */
    fun setSurfaceViewTouchListener(scope: CoroutineScope) {
        (StreamRenderer.renderer?.parent as? ViewGroup)?.let { RenderManager.attachTo(it) }
        StreamRenderer.attachTouchListener()
    }

    fun setCloudDeviceInfo(rotation: Int, width: Int, height: Int, gestureMode: Int) {
        StreamRenderer.setDeviceInfo(rotation, width, height, gestureMode)
    }

    fun setTrack(track: VideoTrack?) {
        renderManager?.setTrack(track)
    }

    fun setTouchChannel(channel: DataChannel) {
        StreamRenderer.controller = TouchController(channel)
    }

    /** The engine's client hands over its closed peer connection, which is freed here. */
    fun closeClient(peerConnection: PeerConnection?) {
        peerConnection?.dispose()
    }

    fun release() {
        renderManager?.setTrack(null)
        renderManager = null
        StreamRenderer.reset()
    }
}
