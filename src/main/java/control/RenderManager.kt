/*
 * Creates the shared renderer and attaches it to a container. It also puts a FrameSizeForwarder
 * between the video track and the renderer. Changes in frame size flow from the forwarder through
 * onSizeChanged into StreamRenderer.updateLayout. setTrack only wires the sink after initRenderer
 * has created the forwarder, and it raises an error if StreamRenderer has no renderer at that
 * point.
 */
package control

import android.content.Context
import android.view.View
import app.render.FrameListener
import app.render.FrameSizeForwarder
import app.render.StreamRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

class RenderManager {
    @JvmField var track: org.webrtc.VideoTrack? = null
    var frameSink: FrameSizeForwarder? = null
    // 与实例绑定的协程 scope
    val scope: CoroutineScope =
        CoroutineScope(Dispatchers.Main + SupervisorJob())

    private fun onSizeChanged(width: Int, height: Int) {
        StreamRenderer.updateLayout(width, height)
    }

    fun initRenderer(context: Context, eglBaseContext: EglBase.Context) {
        StreamRenderer.renderer = SurfaceViewRenderer(context).apply {
            visibility =View.INVISIBLE
            setScalingType(org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(true)
            setMirror(false)
            setKeepScreenOn(true)
            init(eglBaseContext, null)
            setFpsReduction(60f)

        }
        frameSink = FrameSizeForwarder(::onSizeChanged)
    }

    fun setTrack(track: org.webrtc.VideoTrack?) {
        // Detaches the forwarder from the previous track first, so that only one track feeds it.
        frameSink?.let { this.track?.removeSink(it) }
        this.track = track
        frameSink?.apply {
            // Clearing the stored size makes the first frame of the new track trigger a layout
            // update.
            width = 0
            height = 0
        }
        if (track == null) {
            StreamRenderer.renderer?.clearImage()
            StreamRenderer.renderer?.visibility = View.INVISIBLE
            return
        }
        frameSink?.apply {
            // The sink is added before target is set, so any frames that arrive in between are
            // dropped by the forwarder.
            track.addSink(this)
            target = StreamRenderer.renderer
                ?: error("StreamRenderer 未初始化，请先调用 init()")
        }

        // Each non-null track gets a new FrameListener, registered at half scale.
        StreamRenderer.frameListener = FrameListener(scope)
        StreamRenderer.renderer?.addFrameListener(StreamRenderer.frameListener, 0.5f, null)
    }

    companion object {
        fun attachTo(container: android.view.ViewGroup) {
            // The renderer is added only if it has no parent yet. Recording the container size
            // then allows touches to be handled.
            if (StreamRenderer.renderer?.parent == null) {
                container.addView(StreamRenderer.renderer)
            }
            StreamRenderer.setScreenSize(container.width, container.height)
        }
    }

}
