/*
 * Robolectric tests of PullStreamRTCImpl against a SignalingServer and a CloudPhone peer in
 * room-1. connectToCloud() starts the phone, calls startConnection with a self-laying-out
 * container, and waits for rendered frames. The tests check emitted PullStreamEvents, messages the
 * phone received and commands from the phone being obeyed. They also check how signalling errors
 * map to events and that dispose signs out.
 */
package com.ixtato.pullstream.rtc

import app.render.StreamRenderer
import cloudphone.CloudPhone
import com.android.cscast.infrastructure.webrtc.ConnectionConfig
import com.google.gson.JsonParser
import com.ixtato.pullstream.container
import com.ixtato.pullstream.listener.FailCode
import com.ixtato.pullstream.listener.SocketStateType
import com.ixtato.pullstream.listener.WebRTCStateType
import com.ixtato.pullstream.waitFor
import com.ixtato.pullstream.webrtc.data.ActionCommandEventType
import com.ixtato.pullstream.webrtc.data.ActionCommandEventValue
import com.ixtato.pullstream.webrtc.data.CommandCode
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import signalserver.SignalingServer
import streamevent.PullStreamEvent

@RunWith(RobolectricTestRunner::class)
class PullStreamRTCImplTest {
    private val server = SignalingServer().start()
    /**
     * Thread-safe list, since the listener may add events from connection threads while the test
     * thread reads.
     */
    private val events = CopyOnWriteArrayList<PullStreamEvent>()
    private val config = ConnectionConfig(server.url, "room-1")
    /**
     * The container lays itself out whenever a child is added, so the renderer gets a size.
     */
    private val view = container()
    private var cloud: CloudPhone? = null
    /**
     * A new instance per test; the connection fills config.myId once it joins the room.
     */
    private val rtc = PullStreamRTCImpl(RuntimeEnvironment.getApplication(), config).apply { setEventListener { events += it } }

    @After
    fun tearDown() {
        rtc.dispose()
        cloud?.close()
        server.close()
    }

    private fun connectToCloud(): CloudPhone {
        val phone = CloudPhone(server.url, "room-1", 720, 1600).start().also { cloud = it }
        rtc.startConnection(view)
        waitFor(what = "picture") { (StreamRenderer.renderer?.framesRendered ?: 0) > 0 }
        return phone
    }

    private fun message(phone: CloudPhone, type: String) =
        phone.received.map { JsonParser.parseString(it).asJsonObject }.last { it["type"].asString == type }

    @Test
    fun connectsToTheCloudPhoneAndGetsItsStatusClipboardAndPicture() {
        val phone = connectToCloud()
        waitFor(what = "status and clipboard") { events.any { it is PullStreamEvent.ClipboardReceived } }
        assertTrue(PullStreamEvent.WebRtcState(WebRTCStateType.ENTER_ROOM) in events)
        assertTrue(PullStreamEvent.ConnectedState(1) in events)
        assertTrue(PullStreamEvent.CloudStatus(3) in events)
        assertTrue(PullStreamEvent.ClipboardReceived("text on the cloud phone") in events)
        assertEquals(720 to 1600, StreamRenderer.deviceWidth to StreamRenderer.deviceHeight)
        // myId is the Android peer's id as the server sees it.
        assertEquals(server.peers("room-1").single { it.identityType == "Android" }.id, config.myId)
        waitFor(what = "our candidate at the cloud") { phone.candidates.isNotEmpty() }
    }

    @Test
    fun keysClarityClipboardAndCommandsReachTheCloudAndItsCommandsAreObeyed() {
        val phone = connectToCloud()
        // the cloud switches our video off: the picture stops while it keeps sending
        phone.send("ActionCommandEvent", """{"action":"ACTION_CONTROL_VIDEO","value":"DISABLE"}""")
        Thread.sleep(300)
        val shown = StreamRenderer.renderer!!.framesRendered
        val sent = phone.framesSent
        Thread.sleep(300)
        assertEquals(shown, StreamRenderer.renderer!!.framesRendered)
        assertTrue(phone.framesSent > sent)
        phone.send("ActionCommandEvent", """{"action":"ACTION_CONTROL_VIDEO","value":"ENABLE"}""")
        waitFor(what = "picture again") { StreamRenderer.renderer!!.framesRendered > shown }

        rtc.sendKeyCommand(CommandCode.HOME)
        rtc.sendClarityLevel(1)
        rtc.sendClipboard("hello cloud")
        rtc.sendActionCommand(ActionCommandEventType.ACTION_CONTROL_VIDEO, ActionCommandEventValue.DISABLE, "-1")
        waitFor(what = "cloud obeys") { !phone.videoOn && phone.clipboard == "hello cloud" && phone.level == 1 }
        // Key code 3 is Android's KEYCODE_HOME, the code HOME must arrive as.
        assertEquals(3, JsonParser.parseString(message(phone, "ActionInput")["data"].asString).asJsonObject["keyCode"].asInt)
        waitFor(what = "new status") { PullStreamEvent.CloudStatus(1) in events }
    }

    @Test
    fun signallingErrorsBecomeTheirEventsAndFailCodes() {
        rtc.startConnection(view)
        waitFor(what = "room") { config.myId.isNotEmpty() }
        val me = config.myId
        // Clears events before each send, so an event left from an earlier step cannot satisfy the
        // wait.
        fun expect(event: PullStreamEvent, send: () -> Unit) {
            events.clear()
            send()
            waitFor(what = "$event") { event in events }
        }
        expect(PullStreamEvent.FailureCode(FailCode.SIGNAL_DISCONNECTED)) { server.error(me, 3, "gone") }
        expect(PullStreamEvent.Failed(FailCode.SIGNAL_ERROR, "bad")) { server.error(me, 2, "bad") }
        // With code 0 the message text chooses the fail code and the shown message.
        expect(PullStreamEvent.Failed(FailCode.CLOUD_NOT_READY, "当前云机不可用")) { server.error(me, 0, "云手机没有就绪") }
        expect(PullStreamEvent.Failed(FailCode.TOKEN_INVALID, "token 验证失败")) { server.error(me, 0, "token 验证失败") }
        expect(PullStreamEvent.WebRtcState(WebRTCStateType.ROOM_UPPER_LIMIT)) { server.notAvailable(me, "RoomUpperLimit") }
        expect(PullStreamEvent.WebRtcState(WebRTCStateType.CLOUD_NOT_AVAILABLE)) { server.notAvailable(me, "CloudNotReady") }
        expect(PullStreamEvent.Failed(FailCode.KICK_OUT, "已被踢出房间")) { server.kickOut(me) }
        // a leave aimed at another peer is not ours
        server.leaveRoom(me, "someone-else")
        // The sleep lets a wrong event arrive, and waitFor { true } runs one idle pass so it is
        // delivered before the absence check.
        Thread.sleep(300)
        waitFor { true }
        assertFalse(PullStreamEvent.SocketState(SocketStateType.CLOSE) in events)
        expect(PullStreamEvent.SocketState(SocketStateType.CLOSE)) { server.leaveRoom(me, me) }
    }

    @Test
    fun disposeSignsOutAndCloses() {
        val phone = connectToCloud()
        rtc.dispose()
        // dispose removes the render view and emits CLOSE before returning. The sign-out then
        // reaches the server with myId, and the phone's frame count stops growing.
        assertEquals(0, view.childCount)
        assertTrue(PullStreamEvent.SocketState(SocketStateType.CLOSE) in events)
        waitFor(what = "sign-out") { server.peers("room-1").none { it.identityType == "Android" } }
        assertTrue(server.received.any { it.contains("\"SignOut\"") && it.contains(config.myId) })
        val sent = phone.framesSent
        Thread.sleep(300)
        assertEquals("the link is closed", sent, phone.framesSent)
    }
}
