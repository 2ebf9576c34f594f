/*
 * Each start builds a new engine and each stop disposes the old one. Every callback is posted to
 * the main thread and checks engine === rtc, so late events from a replaced engine are dropped.
 * start resets the per-connection flags channelOpen, enteredRoom and reconnectTold. Stored
 * settings are sent again on the first CloudStatus of each connection. Socket close and signalling
 * failures become at most one Reconnect state per connection. connect must come first, because
 * start does nothing until a container is set.
 */
package com.ixtato.pullstream.webrtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.render.FrameListener
import com.android.cscast.infrastructure.signal.branch.IdentityType
import com.android.cscast.infrastructure.webrtc.ConnectionConfig
import com.ixtato.pullstream.listener.FailCode
import com.ixtato.pullstream.listener.SocketStateType
import com.ixtato.pullstream.rtc.PullStreamRTCImpl
import com.ixtato.pullstream.webrtc.data.ActionImeInputValue
import com.ixtato.pullstream.webrtc.data.CommandCode
import com.ixtato.pullstream.webrtc.listener.CandidateType
import com.ixtato.pullstream.webrtc.listener.PullMonitorState
import com.ixtato.pullstream.webrtc.listener.PullMonitorStateListener
import com.ixtato.pullstream.webrtc.listener.WebRTCReport
import com.ixtato.pullstream.webrtc.listener.WebRTCReportListener
import com.ixtato.pullstream.webrtc.listener.WebRTCStateType
import streamapi.PullStreamRTC
import streamevent.PullStreamEvent
import streamevent.RtcStatsListener
import com.ixtato.pullstream.listener.WebRTCStateType as EngineState

/**
 * The cast screen's client: one PullStreamRTCImpl per connection (switchTo and reconnect replace it), whose events
 * reach the state listener as PullMonitorState and whose stats reach the report listener as WebRTCReport, both on
 * the main thread. The lifecycle owner's start and stop switch the stream on and off. Build and use it on the main
 * thread.
 */
class WebrtcClient private constructor(
    private val context: Context,
    private var signalServerUrl: String,
    private var roomId: String,
    private var token: String,
    private var turnServerUrl: String?,
    private val lifecycleOwner: LifecycleOwner?,
) {
    class Builder(private val context: Context) {
        private var signalServerUrl = ""
        private var roomId = ""
        private var token = ""
        private var turnServerUrl: String? = null
        private var lifecycleOwner: LifecycleOwner? = null

        fun signalServerUrl(url: String) = apply { signalServerUrl = url }
        fun roomId(roomId: String) = apply { this.roomId = roomId }
        /**
         * A null token is stored as an empty string; build does not check any field.
         */
        fun token(token: String?) = apply { this.token = token ?: "" }

        /** The engine always signs in as Android, the only identity a viewer has. */
        fun identityType(type: IdentityType) = apply { }
        fun turnServerUrl(url: String?) = apply { turnServerUrl = url }
        fun lifecycleOwner(owner: LifecycleOwner) = apply { lifecycleOwner = owner }
        fun build() = WebrtcClient(context, signalServerUrl, roomId, token, turnServerUrl, lifecycleOwner)
    }

    /**
     * Runs listener callbacks, reconnect delays and the replay of engine events.
     */
    private val main = Handler(Looper.getMainLooper())
    private var engine: PullStreamRTC? = null
    /**
     * Null until connect, so switchTo and reconnect before connect start nothing.
     */
    private var container: ViewGroup? = null
    private var stateListener: PullMonitorStateListener? = null
    private var reportListener: WebRTCReportListener? = null
    /** Clarity and IME mode, sent again to each new connection once its data channel is open. */
    private val settings = LinkedHashMap<String, (PullStreamRTC) -> Unit>()
    /**
     * Set by the first CloudStatus of a connection; setting sends at once only while it is true.
     */
    private var channelOpen = false
    /**
     * Passed in the Reconnect state to say whether this connection had entered the room.
     */
    private var enteredRoom = false
    private var reconnectTold = false
    /**
     * A single instance so that stop can cancel a pending delayed start with removeCallbacks.
     */
    private val startRunnable = Runnable { start() }
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            // With no engine the event is ignored, and a later engine does not learn the last
            // lifecycle state.
            Lifecycle.Event.ON_START -> engine?.changeStreamStatus(true)
            Lifecycle.Event.ON_STOP -> engine?.changeStreamStatus(false)
            else -> {}
        }
    }

    init {
        // Registered on construction; only release removes it.
        lifecycleOwner?.lifecycle?.addObserver(lifecycleObserver)
    }

    fun setStateListener(l: PullMonitorStateListener?) {
        stateListener = l
    }

    fun setReportListener(l: WebRTCReportListener?) {
        reportListener = l
    }

    /** Connects and puts the picture into container. */
    fun connect(container: ViewGroup) {
        this.container = container
        start()
    }

    /**
     * Stored under "clarity", so each call replaces the previous level; it is sent now if the
     * channel is open, or else on the next CloudStatus.
     */
    fun switchClarity(level: Int) = setting("clarity") { it.sendClarityLevel(level) }

    /**
     * ImeiStatus is emitted only when the mode is actually sent, not when it is only stored.
     */
    fun switchImeiMode(mode: ActionImeInputValue) = setting("ime") {
        it.sendImeiMode(mode)
        emit(PullMonitorState.ImeiStatus(mode))
    }

    fun sendCommand(command: CommandCode) {
        // Unlike the settings, commands are not queued; with no engine they are dropped.
        engine?.sendKeyCommand(command)
    }

    fun clipDataToCloud(text: String) {
        engine?.sendClipboard(text)
    }

    /** Another room on the same signalling server. */
    fun switchTo(roomId: String) {
        // Token, server URL and TURN host stay as they were.
        this.roomId = roomId
        restart()
    }

    /** Another room on another signalling server, with its token and TURN host. */
    fun switchTo(roomId: String, token: String?, url: String?, turn: String?) {
        this.roomId = roomId
        // A null token becomes empty and a null URL keeps the current server, but a null turn
        // clears the TURN host.
        this.token = token ?: ""
        url?.let { signalServerUrl = it }
        turnServerUrl = turn
        restart()
    }

    /** Drops the connection and connects again after RECONNECT_DELAY_MS. */
    fun reconnect() {
        // stop cancels any pending start, so calling this twice within 2000 ms gives one start
        // 2000 ms after the second call.
        stop()
        main.postDelayed(startRunnable, RECONNECT_DELAY_MS)
    }

    fun release() {
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        // Listeners are cleared after stop, but the stored settings are kept.
        stop()
        stateListener = null
        reportListener = null
        container = null
    }

    private fun restart() {
        stop()
        start()
    }

    private fun start() {
        val c = container ?: return
        channelOpen = false
        enteredRoom = false
        reconnectTold = false
        // A null turnServerUrl gives an empty TURN list.
        val config = ConnectionConfig(signalServerUrl, roomId, token, listOfNotNull(turnServerUrl))
        val rtc = PullStreamRTCImpl(context, config)
        engine = rtc
        // Events are posted to main; an engine replaced before the post runs fails the identity
        // check and its event is lost.
        rtc.setEventListener { event -> main.post { if (engine === rtc) onEvent(rtc, event) } }
        rtc.setRtcStatsListener(object : RtcStatsListener {
            override fun onCandidateType(candidateType: String) =
                report(rtc, WebRTCReport.OnCandidateTypeReport(CandidateType.fromType(candidateType)))

            override fun onNetStats(key: String, value: Double) = report(rtc, WebRTCReport.OnNetTypeReport(key, value))
        })
        // FrameListener.onFirstFrame is shared, so each start overwrites it; the identity check
        // keeps an older engine from reporting FIRST_FRAME.
        FrameListener.onFirstFrame = { if (engine === rtc) emit(PullMonitorState.OnWebRTCStateChanged(WebRTCStateType.FIRST_FRAME)) }
        // Called last, so the listeners are in place before the engine can emit anything.
        rtc.startConnection(c)
    }

    private fun stop() {
        main.removeCallbacks(startRunnable)
        val old = engine ?: return
        // The field is cleared before dispose, so callbacks the old engine still posts fail the
        // identity check.
        engine = null
        old.dispose()
    }

    private fun setting(key: String, send: (PullStreamRTC) -> Unit) {
        // Kept even with no engine, to be sent on the next connection's first CloudStatus.
        settings[key] = send
        val rtc = engine
        if (rtc != null && channelOpen) send(rtc)
    }

    private fun onEvent(rtc: PullStreamRTC, event: PullStreamEvent) {
        when (event) {
            is PullStreamEvent.SocketState -> {
                emit(PullMonitorState.OnSocketStateChanged(event.state))
                // Every socket state is forwarded; CLOSE also asks for a reconnect.
                if (event.state == SocketStateType.CLOSE) reconnectState()
            }
            is PullStreamEvent.WebRtcState -> {
                // Set before mapping, so a later Reconnect reports true.
                if (event.state == EngineState.ENTER_ROOM) enteredRoom = true
                when (event.state) {
                    EngineState.ENTER_ROOM -> WebRTCStateType.ENTER_ROOM
                    EngineState.ROOM_UPPER_LIMIT -> WebRTCStateType.ROOM_UPPER_LIMIT
                    EngineState.CLOUD_NOT_AVAILABLE -> WebRTCStateType.CLOUD_NOT_AVAILABLE
                    // REQUEST_CLOUD has no cast-screen state and is not forwarded.
                    EngineState.REQUEST_CLOUD -> null
                }?.let { emit(PullMonitorState.OnWebRTCStateChanged(it)) }
            }
            is PullStreamEvent.Failed -> {
                // A kick-out gives two states in order: OnWebRTCStateChanged(KICK_OUT), then
                // Failure.
                if (event.code == FailCode.KICK_OUT) emit(PullMonitorState.OnWebRTCStateChanged(WebRTCStateType.KICK_OUT))
                emit(PullMonitorState.Failure(event.code, event.message))
                // Of the Failed codes, only SIGNAL_ERROR leads to a reconnect report.
                if (event.code == FailCode.SIGNAL_ERROR) reconnectState()
            }
            is PullStreamEvent.FailureCode -> {
                // The message is the enum's name, for example "TOKEN_INVALID".
                emit(PullMonitorState.Failure(event.code, event.code.name))
                if (event.code == FailCode.SIGNAL_DISCONNECTED) reconnectState()
            }
            is PullStreamEvent.IceError -> emit(PullMonitorState.OnIceStateChanged(event.message))
            is PullStreamEvent.ConnectionStateChange -> emit(PullMonitorState.OnConnectionChange(event.state))
            is PullStreamEvent.ConnectedState -> emit(PullMonitorState.ConnectSuccess)
            is PullStreamEvent.CloudStatus -> {
                // The cloud's status is the first message on an open data channel.
                if (!channelOpen) {
                    channelOpen = true
                    // Sent in first-insertion order; setting a key again keeps its place in the
                    // LinkedHashMap.
                    settings.values.forEach { it(rtc) }
                }
                // Every CloudStatus emits the current level, not only the first.
                emit(PullMonitorState.CurrentClarity(event.level))
            }
            is PullStreamEvent.ClipboardReceived -> emit(PullMonitorState.CloudClipData(event.text))
        }
    }

    /** Told once per connection: the signalling socket closed or failed. */
    private fun reconnectState() {
        // start resets the flag, so each new connection can report once.
        if (reconnectTold) return
        reconnectTold = true
        emit(PullMonitorState.Reconnect(enteredRoom))
    }

    private fun emit(state: PullMonitorState) {
        // Runs on the caller's thread; from onEvent and FrameListener checks that is main.
        stateListener?.onStateChanged(state)
    }

    private fun report(rtc: PullStreamRTC, report: WebRTCReport) {
        // Stats come off the main thread; they are posted and then dropped if their engine has
        // since been replaced.
        main.post { if (engine === rtc) reportListener?.onWebRTCReport(report) }
    }

    companion object {
        const val RECONNECT_DELAY_MS = 2000L
    }
}
