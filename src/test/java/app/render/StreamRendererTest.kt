/*
 * Exercises the rendering path: FrameSizeForwarder's frame and size forwarding, and
 * StreamRenderer's touch filtering, which is checked through the messages written to a data
 * channel. tearDown resets StreamRenderer's shared state after each test.
 */
package app.render

import android.view.MotionEvent
import com.ixtato.pullstream.container
import control.TouchController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.DataChannel
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class StreamRendererTest {
    /**
     * Initialised with no shared context and no events, so framesRendered counts only what reaches
     * it.
     */
    private val renderer = SurfaceViewRenderer(RuntimeEnvironment.getApplication()).apply { init(null, null) }

    @After
    fun tearDown() = StreamRenderer.reset()

    private fun frame(w: Int, h: Int) = VideoFrame(VideoFrame.Buffer(w, h))

    @Test
    fun forwarderDropsFramesBeforeATargetAndTellsOnlySizeChanges() {
        val sizes = mutableListOf<Pair<Int, Int>>()
        val forwarder = FrameSizeForwarder { w, h -> sizes += w to h }
        forwarder.onFrame(frame(100, 200))
        // With no target set, the frame reaches nothing.
        assertEquals(0, renderer.framesRendered)
        forwarder.target = renderer
        listOf(frame(100, 200), frame(100, 200), frame(200, 100)).forEach(forwarder::onFrame)
        // Only size changes are told: 100x200 is reported once across its frames, then 200x100
        // follows.
        assertEquals(listOf(100 to 200, 200 to 100), sizes)
        // Every frame after the target is set is rendered.
        assertEquals(3, renderer.framesRendered)
    }

    @Test
    fun touchesInTheBarsOfOtherPointersAndSmallMovesAreDroppedButLiftsAreNot() {
        val sent = mutableListOf<String>()
        StreamRenderer.renderer = renderer
        container().addView(renderer)
        StreamRenderer.setScreenSize(1080, 1920)
        // A 1080 by 2340 picture fitted into 1920 px of height is about 886 px wide, leaving (1080
        // - 886) / 2, about 97 px, of bar on each side.
        StreamRenderer.setDeviceInfo(0, 1080, 2340, 0)
        StreamRenderer.updateLayout(1080, 1920) // 97 px bars
        // The channel's send lambda records each message as text and reports success.
        StreamRenderer.controller = TouchController(DataChannel("data", 0) { _, bytes -> sent += String(bytes); true })
        // Builds a one-pointer event at y 960 with the given action, x and pointer id.
        fun touch(action: Int, x: Float, id: Int = 0) = StreamRenderer.handleTouch(renderer, MotionEvent.obtain(0, 5, action, 1,
            arrayOf(MotionEvent.PointerProperties().also { it.id = id }),
            arrayOf(MotionEvent.PointerCoords().also { it.x = x; it.y = 960f }), 0, 0, 1f, 1f, 0, 0, 0, 0))
        // x 50 lies in the left bar, so the down is dropped.
        touch(MotionEvent.ACTION_DOWN, 50f)
        // A down from pointer id 10 is dropped as well.
        touch(MotionEvent.ACTION_DOWN, 300f, id = 10)
        assertEquals(0, sent.size)
        touch(MotionEvent.ACTION_DOWN, 300f)
        // A 2 px move is not sent; only the down at 300 has gone out.
        touch(MotionEvent.ACTION_MOVE, 302f)
        assertEquals(1, sent.size)
        touch(MotionEvent.ACTION_MOVE, 310f)
        // The move to 310 is far enough to be sent.
        assertEquals(2, sent.size)
        touch(MotionEvent.ACTION_UP, 50f) // slid into the bar and lifted there: still lifted
        assertEquals(3, sent.size)
        // ACTION_UP is 1, so the lift appears in the JSON as event 1.
        assertTrue(sent.last().contains("""\"event\":1,"""))
    }
}
