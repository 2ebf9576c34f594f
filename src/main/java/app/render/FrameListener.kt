package app.render

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.webrtc.EglRenderer

/**
 * The renderer calls a frame listener once, with the next frame it renders; RenderManager.setTrack adds one per
 * track, so it tells onFirstFrame (on the scope's thread) that the track's first frame is on screen.
 */
class FrameListener(private val scope: CoroutineScope) : EglRenderer.FrameListener {
    override fun onFrame(frame: Bitmap) {
        scope.launch { onFirstFrame?.invoke() }
    }

    companion object {
        @Volatile
        var onFirstFrame: (() -> Unit)? = null
    }
}
