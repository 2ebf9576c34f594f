/*
 * Stand-in for the org.webrtc rendering classes (the native WebRTC library and OpenGL cannot run on a JVM):
 * EglBase, EglRenderer.FrameListener, RendererCommon and SurfaceViewRenderer - the members the app calls. The
 * renderer is a plain View: it paints the size and count of the frames it got, and hands the next rendered frame
 * to each frame listener once (as the library does), as a bitmap scaled by the listener's factor.
 */
package org.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}

class EglRenderer {
    interface FrameListener {
        fun onFrame(frame: Bitmap)
    }
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
    interface RendererEvents
    interface GlDrawer
}

class SurfaceViewRenderer(context: android.content.Context) : View(context), VideoSink {
    private val listeners = CopyOnWriteArrayList<Pair<EglRenderer.FrameListener, Float>>()
    private val paint = Paint().apply { color = Color.WHITE; textSize = 32f }
    @Volatile private var initialized = false
    @Volatile private var lastFrame: VideoFrame? = null
    @Volatile var framesRendered = 0
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        initialized = true
    }

    fun release() {
        initialized = false
        listeners.clear()
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun setMirror(mirror: Boolean) {}
    fun setFpsReduction(fps: Float) {}

    fun clearImage() {
        lastFrame = null
        postInvalidate()
    }

    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float, drawer: RendererCommon.GlDrawer?) {
        listeners += listener to scale
    }

    override fun onFrame(frame: VideoFrame) {
        if (!initialized) return
        lastFrame = frame
        framesRendered++
        postInvalidate()
        listeners.forEach { entry ->
            listeners.remove(entry)
            val (w, h) = frame.buffer.width * entry.second to frame.buffer.height * entry.second
            entry.first.onFrame(Bitmap.createBitmap(w.toInt().coerceAtLeast(1), h.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        }
    }

    override fun onDraw(canvas: Canvas) {
        val frame = lastFrame ?: return canvas.drawColor(Color.BLACK)
        canvas.drawColor(Color.DKGRAY)
        canvas.drawText("${frame.buffer.width}x${frame.buffer.height} #$framesRendered", 16f, 48f, paint)
    }
}
