package com.ixtato.pullstream.webrtc

import android.view.MotionEvent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.render.StreamRenderer
import cloudphone.CloudPhone
import com.android.cscast.infrastructure.signal.branch.IdentityType
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixtato.pullstream.container
import com.ixtato.pullstream.waitFor
import com.ixtato.pullstream.webrtc.data.CommandCode
import com.ixtato.pullstream.webrtc.listener.CandidateType
import com.ixtato.pullstream.webrtc.listener.PullMonitorState
import com.ixtato.pullstream.webrtc.listener.WebRTCReport
import com.ixtato.pullstream.webrtc.listener.WebRTCStateType
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import signalserver.SignalingServer

@RunWith(RobolectricTestRunner::class)
class WebrtcClientTest {
    private val server = SignalingServer().start()
    /**
     * Copy-on-write lists, because the listeners add from the client's threads while waitFor reads
     * from the test thread.
     */
    private val states = CopyOnWriteArrayList<PullMonitorState>()
    private val reports = CopyOnWriteArrayList<WebRTCReport>()
    private val phones = mutableListOf<CloudPhone>()
    /**
     * This hand-made LifecycleOwner lets tests move the screen's lifecycle themselves; its
     * registry starts in the INITIALIZED state.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }
    /**
     * turnServerUrl is null, so the client gets no TURN server, and the first candidate report is
     * expected to be HOST.
     */
    private val client = WebrtcClient.Builder(RuntimeEnvironment.getApplication()).signalServerUrl(server.url)
        .roomId("room-1").token("t1").identityType(IdentityType.Android).turnServerUrl(null).lifecycleOwner(owner).build()
        .apply { setStateListener { states += it }; setReportListener { reports += it } }
    private val firstFrame = PullMonitorState.OnWebRTCStateChanged(WebRTCStateType.FIRST_FRAME)

    @After
    fun tearDown() {
        // The client is released before the phones and server close, so its sign-out can still
        // reach the server.
        client.release()
        phones.forEach { it.close() }
        server.close()
    }

    /**
     * With no frameHeight, frames keep the screen's size, turned for rotation 1: with rotation 1
     * the phone sends 2340x1080 frames.
     */
    private fun phone(room: String, rotation: Int = 0, frameHeight: Int? = null, on: SignalingServer = server) =
        CloudPhone(on.url, room, 1080, 2340, rotation, frameHeight = frameHeight ?: if (rotation == 1) 1080 else 2340)
            .start().also { phones += it }

    private fun connect() {
        client.connect(container())
        waitFor(what = "first frame") { firstFrame in states }
    }

    /**
     * Each tap is a DOWN then an UP at the same point. renderer exists only once the client
     * renders, so tap must follow connect().
     */
    private fun tap(x: Float, y: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        StreamRenderer.renderer!!.dispatchTouchEvent(MotionEvent.obtain(0, 5, it, x, y, 0))
    }

    /**
     * The wait matches the quoted type anywhere in the raw text, but the result keeps only
     * messages whose type field equals it. Their data field is itself a JSON string, so it is
     * parsed a second time.
     */
    private fun sent(phone: CloudPhone, type: String, count: Int): List<JsonObject> {
        waitFor(what = type) { phone.received.count { it.contains("\"$type\"") } >= count }
        return phone.received.map { JsonParser.parseString(it).asJsonObject }.filter { it["type"].asString == type }
            .map { JsonParser.parseString(it["data"].asString).asJsonObject }
    }

    @Test
    fun connectsEntersTheRoomShowsTheFirstFrameAndReports() {
        val phone = phone("room-1")
        client.connect(container())
        // Called before the first frame, so the wait below also proves the clarity request reached
        // the phone, which stores level 1.
        client.switchClarity(1)
        waitFor(what = "first frame, report, clarity") { firstFrame in states && reports.isNotEmpty() && phone.level == 1 }
        assertTrue(PullMonitorState.OnWebRTCStateChanged(WebRTCStateType.ENTER_ROOM) in states)
        // This is the clipboard text the phone sends as soon as the link opens.
        assertTrue(PullMonitorState.CloudClipData("text on the cloud phone") in states)
        assertEquals(WebRTCReport.OnCandidateTypeReport(CandidateType.HOST), reports.first())
        waitFor(what = "rtt and loss") { reports.any { it is WebRTCReport.OnNetTypeReport && it.key == "rtt" } &&
            WebRTCReport.OnNetTypeReport("loss_rate", 0.0) in reports }
        // the screen's lifecycle switches the stream
        owner.registry.currentState = Lifecycle.State.STARTED
        assertTrue(sent(phone, "ActionTrack", 1).single()["visible"].asBoolean)
        // Dropping back to CREATED must hide the stream, and the phone stops sending frames while
        // visible is false.
        owner.registry.currentState = Lifecycle.State.CREATED
        waitFor(what = "stream hidden") { !phone.visible }
    }

    @Test
    fun keysAndTouchesReachTheCloudInALetterboxedPicture() {
        val phone = phone("room-1", frameHeight = 1920)
        connect()
        client.sendCommand(CommandCode.HOME)
        // HOME is expected to arrive as keyCode 3, Android's KEYCODE_HOME.
        assertEquals(3, sent(phone, "ActionInput", 1).single()["keyCode"].asInt)
        // 1080x1920 frames of a 1080x2340 screen in a 1080x1920 view: 97 px bars left and right
        tap(50f, 960f)
        // Two ClickData messages are awaited, and the first is this tap's DOWN, so the tap at x
        // 50, inside the bar, must send nothing. The picture is 1920*1080/2340 ≈ 886 px wide, so x
        // = (300 - 97) / 886 ≈ 0.229, and y = 960 / 1920 = 0.5.
        tap(300f, 960f)
        val down = sent(phone, "ClickData", 2).first()
        assertEquals(0, down["event"].asInt)
        assertEquals((300f - 97) * 540 / 443 / 1080, down["x"].asFloat, 1e-4f)
        assertEquals(0.5f, down["y"].asFloat, 1e-4f)
    }

    @Test
    fun touchesFollowTheCloudsRotation() {
        val phone = phone("room-1", rotation = 1)
        connect()
        tap(500f, 600f)
        val down = sent(phone, "ClickData", 1).first()
        // About 886 px; the test expects view y 600 to become cloud x 600/886 ≈ 0.677, and view x
        // 500 to become cloud y (886 - 500)/1920 ≈ 0.201.
        val contentHeight = 1080f / 2340 * 1920
        assertEquals(600 / contentHeight, down["x"].asFloat, 1e-4f)
        assertEquals((contentHeight - 500) / 1920, down["y"].asFloat, 1e-4f)
    }

    @Test
    fun switchesRoomsAndServersAndReleases() {
        val other = SignalingServer().start()
        try {
            // This phone is on the other server, so the client only sees a first frame after the
            // switch to that server.
            phone("room-1", on = other)
            client.connect(container())
            waitFor(what = "room-1") { server.peers("room-1").any { it.identityType == "Android" } }
            client.switchTo("room-2")
            waitFor(what = "room-2") { server.peers("room-2").any { it.identityType == "Android" } }
            // Switching rooms must leave room-1 before entering room-2, so no Android peer is left
            // behind in room-1.
            assertTrue(server.peers("room-1").isEmpty())
            client.switchTo("room-1", "t2", other.url, null)
            waitFor(what = "first frame on the other server") { firstFrame in states }
            assertTrue(other.received.any { it.contains("\"SignIn\"") && it.contains("\"t2\"") })
            client.release()
            waitFor(what = "signed out") { other.peers("room-1").none { it.identityType == "Android" } }
            // States are cleared after sign-out, then the test pauses 300 ms, so any state
            // reported after release would appear in the final assertion.
            states.clear()
            Thread.sleep(300)
            waitFor { true }
            assertEquals(emptyList<PullMonitorState>(), states)
        } finally {
            other.close()
        }
    }

    @Test
    fun aLostSignallingSocketAsksForReconnect() {
        client.connect(container())
        waitFor(what = "room") { server.peers("room-1").isNotEmpty() }
        server.dropAll()
        // Losing the signalling socket is only reported as Reconnect(true); the client comes back
        // into the room only after reconnect() is called.
        waitFor(what = "reconnect state") { PullMonitorState.Reconnect(true) in states }
        client.reconnect()
        waitFor(what = "back in the room") { server.peers("room-1").isNotEmpty() }
    }
}
