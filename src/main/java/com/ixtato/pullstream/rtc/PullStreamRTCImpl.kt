/*
 * Receives a remote WebRTC stream and exposes it through the PullStreamRTC interface. From
 * construction, signaling messages emitted by SignalingForwardImpl are collected on an IO
 * coroutine and dispatched to the handle methods, while outgoing messages go back through
 * sendSignal as JSON over the SignalPullClient. startConnection must run first: it picks a TURN
 * server, builds the peer connection, attaches the surface view and opens signaling. Offers are
 * answered through PullStreamRTCClient, remote ICE candidates wait until the remote description is
 * set, and the peer observer forwards connection state, the video track and the data channel used
 * by the send methods and the message observer.
 */
package com.ixtato.pullstream.rtc

import android.content.ClipboardManager
import android.content.Context
import android.view.ViewGroup
import com.android.cscast.infrastructure.signal.SignalPullClient
import com.android.cscast.infrastructure.signal.branch.IdentityType
import com.android.cscast.infrastructure.signal.branch.NotAvailableReason
import com.android.cscast.infrastructure.signal.branch.SignalingForwardImpl
import com.android.cscast.infrastructure.signal.branch.SignalingMessage
import com.android.cscast.infrastructure.util.CloudLoggingTree
import com.android.cscast.infrastructure.util.SurfaceUtils
import com.android.cscast.infrastructure.util.TurnServerTester
import com.android.cscast.infrastructure.util.YLogger
import com.android.cscast.infrastructure.webrtc.ConnectionConfig
import com.android.cscast.infrastructure.webrtc.PeerObserverEx
import com.android.cscast.infrastructure.webrtc.ProxyVideoSink
import com.google.gson.Gson
import com.ixtato.pullstream.listener.FailCode
import com.ixtato.pullstream.listener.SocketStateType
import com.ixtato.pullstream.listener.WebRTCStateType
import com.ixtato.pullstream.webrtc.data.ActionCommandEventType
import com.ixtato.pullstream.webrtc.data.ActionCommandEventTypeModel
import com.ixtato.pullstream.webrtc.data.ActionCommandEventValue
import com.ixtato.pullstream.webrtc.data.ActionImeInputValue
import com.ixtato.pullstream.webrtc.data.ChannelData
import com.ixtato.pullstream.webrtc.data.ChannelDataType
import com.ixtato.pullstream.webrtc.data.CloudDeviceData
import com.ixtato.pullstream.webrtc.data.CommandCode
import com.ixtato.pullstream.webrtc.data.KeyEventData
import com.ixtato.pullstream.webrtc.data.TrackEventData
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack
import rtcstats.RtcStatsHelper
import streamapi.PullStreamRTC
import streamevent.PullStreamEvent
import streamevent.PullStreamEventListener
import streamevent.RtcStatsListener
import timber.log.Timber

private const val TAG = "C_P_S"

/**
 * Holds the state of one session; after dispose cancels both coroutine scopes, a later
 * startConnection launch on mainScope no longer runs.
 */
class PullStreamRTCImpl(private val context: Context, private val config: ConnectionConfig) :
    PullStreamRTC {
    /**
     * Receives every PullStreamEvent; it is null until setEventListener and again after dispose,
     * and the ?. calls then drop events.
     */
    private var eventListener: PullStreamEventListener? = null
    private lateinit var surfaceViewContainer: ViewGroup
    /**
     * Set only after startConnection completes without an exception, so a failed start can be
     * attempted again; dispose resets it.
     */
    private var initialized: Boolean = false
    private var signalClient: SignalPullClient? = null
    /**
     * True once the offer path has applied the remote description; it is read and written only
     * under the pendingCandidates monitor.
     */
    private var remoteDescReady = false
    private var peerConnection: PeerConnection? = null
    private var cloudLoggingTree: CloudLoggingTree? = null
    private var dataChannel: DataChannel? = null
    /**
     * The callback passes the peer connection it receives on to SurfaceUtils.closeClient.
     */
    private val rtcClient = PullStreamRTCClient(context, config) { peerConnection ->
        SurfaceUtils.closeClient(peerConnection)
    }
    private var videoTrack: VideoTrack? = null
    /**
     * Runs the signaling collector and changeStreamStatus; the SupervisorJob keeps one failed
     * child from cancelling the others.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Runs view work, track attachment and offer handling on the main thread.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Sink that the remote video track is attached to in onTrack; dispose detaches it and clears
     * its target.
     */
    private val proxyVideoSink = ProxyVideoSink()
    /**
     * Sender of the most recent offer; onIceCandidate addresses local candidates to this id.
     */
    private var senderId: String = ""
    /**
     * Remote candidates that arrive before the remote description is applied; the handleOffer
     * callback drains them in arrival order.
     */
    private val pendingCandidates = ArrayList<IceCandidate>()
    /**
     * Produces SignalingMessage values on signalingFlow and sends outgoing messages through
     * sendSignal; startConnection gives it the chosen TURN key.
     */
    private var signalingForward: SignalingForwardImpl =
        SignalingForwardImpl(config.roomId, 2, config.token, ::sendSignal)

    init {
        // collect handles one message at a time in arrival order on an IO thread, so handlers that
        // touch views or the peer connection's main-thread work hop to mainScope themselves. Any
        // message type not matched below is ignored.
        ioScope.launch {
            signalingForward.signalingFlow.collect { signal ->
                when (signal) {
                    is SignalingMessage.PeersMessage -> handlePeers(signal)

                    is SignalingMessage.OfferMessage -> handleOffer(signal)

                    is SignalingMessage.AnswerMessage -> handleAnswer(signal)

                    is SignalingMessage.ICEMessage -> handleIceCandidate(signal)

                    is SignalingMessage.ErrorMessage -> handleError(signal)

                    is SignalingMessage.LeaveRoomMessage -> handleLeaveRoom(signal)

                    is SignalingMessage.NotAvailableMessage -> handleNotAvailable(signal)

                    is SignalingMessage.WebSocketMessage -> handleWebSocketState(signal)

                    is SignalingMessage.KickOutMessage -> handleKickOut()

                    else -> {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * The launch runs under connectionMutex, so overlapping calls run one after another and every
     * call after a successful one finds initialized true and returns.
     */
    override fun startConnection(surfaceViewContainer: ViewGroup) {
        mainScope.launch {
            connectionMutex.withLock {
                if (initialized) {
                    YLogger.w(
                        "WebRTC already initialized, skipping startConnection.", TAG
                    )
                    return@withLock
                }
                // Any exception in these steps is caught below and reported as FailCode 10008 with
                // its message, leaving initialized false.
                try {
                    YLogger.d("WebRTC, init start ${System.currentTimeMillis()}", TAG)
                    this@PullStreamRTCImpl.surfaceViewContainer = surfaceViewContainer
                    // With host TURN servers configured they are probed off the main thread;
                    // otherwise the default URI becomes the only TURN key without being tested.
                    if (config.hostTurn.isNotEmpty()) {
                        withContext(Dispatchers.IO) {
                            initConfig()
                        }
                    } else {
                        config.turnKey = listOf(config.defTurnServerUri)
                    }
                    // Order matters: the client is initialized before its EGL context is read for
                    // SurfaceUtils and before the peer connection is created with peerObserver.
                    rtcClient.initialize()
                    SurfaceUtils.init(context, rtcClient.getEglBase())
                    peerConnection = rtcClient.createPeerConnection(peerObserver)
                    val surfaceView = SurfaceUtils.getSurfaceView()
                    // Android throws when a view that already has a parent is added, so a surface
                    // view still attached elsewhere is only logged.
                    if (surfaceView.parent == null) {
                        surfaceViewContainer.addView(surfaceView)
                    } else {
                        YLogger.w(
                            "SurfaceView already added to parent!", TAG
                        )
                    }
                    SurfaceUtils.setSurfaceViewTouchListener(mainScope)
                    // The TURN choice made above is handed to the forwarder before the signaling
                    // connection is opened.
                    signalingForward.setTurnKey(config.turnKey)
                    SignalPullClient(
                        config.signalServerUrl ?: "", signalingForward
                    ).also {
                        // Set before connect(): onOpen sends the sign-in through sendSignal.
                        signalClient = it
                        rtcClient.signalClient = it
                        it.connect()
                    }
                    // 日志发往云端
                    cloudLoggingTree = CloudLoggingTree(context).also {
                        // Planted after signaling starts; dispose closes and uproots this tree.
                        Timber.plant(it)
                    }
                    initialized = true
                    YLogger.d("WebRTC, init success==> ${System.currentTimeMillis()}", TAG)
                } catch (e: Exception) {
                    Timber.tag(TAG).e("WebRTC, init error: ${e.message ?: e}")
                    YLogger.e("WebRTC, init error: ${e.message ?: e}", TAG)
                    // fromCode can yield null, in which case no event is sent.
                    FailCode.fromCode(10008)?.let {
                        eventListener?.onEvent(
                            PullStreamEvent.Failed(
                                it,
                                e.message.toString()
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Tries host servers with an RTT cap first, then falls back without it. Example: if the best
     * host answers in 200 ms the first pass fails; with no spare servers the hosts are tested
     * again uncapped and that 200 ms server is accepted, while with spare servers the combined
     * list is tested and its best server is taken. Both passes failing throws, which
     * startConnection reports.
     */
    private suspend fun initConfig() {
        // Throws when neither the host nor the spare list has any entry.
        if (hasNoTurnServers(config)) {
            throw Exception("中继配置为空")
        }
        // && skips the probe entirely when the host list is empty.
        val isHostTurnSuccess =
            config.hostTurn.isNotEmpty() && initConfigTryTurnList(config.hostTurn, true)

        if (isHostTurnSuccess) {
            return
        }

        // Second pass without the RTT cap: host servers alone, or host followed by spare servers.
        val success = if (config.spareTurn.isEmpty()) {
            initConfigTryTurnList(config.hostTurn, false)
        } else {
            val allTurnServers = config.hostTurn + config.spareTurn
            initConfigTryTurnList(allTurnServers, false)
        }

        if (!success) {
            throw Exception("暂无可用TURN服务器")
        }
    }

    /**
     * Returns true only when the tester reports a best server with non-empty urls that also passes
     * the RTT check below; it then writes that server into config.defTurnServerUri and
     * config.turnKey. Any exception from the test counts as false.
     */
    private suspend fun initConfigTryTurnList(
        turnList: List<String>,
        limitRttToTry: Boolean
    ): Boolean {
        return try {
            val result = TurnServerTester.testMultipleServersAsync(context, turnList)
            YLogger.e("WebRTC, result: ${result.all}", TAG)
            if (result.best == null || result.best?.urls.isNullOrEmpty()) {
                return false
            }
            // with the RTT limit, a host server slower than 150 ms counts as unusable
            if (limitRttToTry && result.best!!.rtt > 150) {
                return false
            }
            YLogger.e("WebRTC, init error: ${result.best}", TAG)
            // These writes change the shared config that startConnection later passes to
            // signalingForward.setTurnKey.
            config.defTurnServerUri = result.best?.urls.toString()
            config.turnKey = listOf(result.best?.urls.toString())
            YLogger.e("WebRTC, init error: ${config.turnKey}", TAG)
            return true
        } catch (e: Exception) {
            false
        }
    }

    private fun hasNoTurnServers(config: ConnectionConfig): Boolean {
        return (config.hostTurn.isEmpty() && config.spareTurn.isEmpty())
    }

    override fun setEventListener(l: PullStreamEventListener) {
        this.eventListener = l
    }

    /**
     * Blank text is not sent, and nothing is sent before the remote side has opened the data
     * channel.
     */
    override fun sendClipboard(data: String) {
        if (data.isNotBlank() && dataChannel != null) {
            ChannelData.clipboard(data).sendToTarget(dataChannel)
        }
    }

    /**
     * Acts only while ICE is connected: the visibility flag goes to the remote side over the data
     * channel, and becoming visible also sends a pong over signaling and reactivates the stream in
     * rtcClient.
     */
    override fun changeStreamStatus(visible: Boolean) {
        ioScope.launch {
            if (peerConnection?.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED) {
                ChannelData.streamStatus(TrackEventData(visible)).sendToTarget(dataChannel)
                if (visible) {
                    sendPong()
                    rtcClient.setStreamActive(true)
                } else {
                    rtcClient.setStreamActive(false)
                }
            }
        }
    }

    /**
     * Sends without checking state; dataChannel is null until onDataChannel and again after
     * dispose.
     */
    override fun sendActionCommand(
        action: ActionCommandEventType,
        value: ActionCommandEventValue,
        cameraId: String
    ) {
        ChannelData.sendActionCommandEvent(action, value, cameraId).sendToTarget(dataChannel)
    }

    override fun sendKeyCommand(command: CommandCode) {
        // Key events carry the command's code with fixed values in the other KeyEventData fields.
        ChannelData.sendAction(KeyEventData(command.code, 0, "")).sendToTarget(dataChannel)
    }

    override fun sendClarityLevel(level: Int) {
        ChannelData.sendClarityLevel(level).sendToTarget(dataChannel)
    }

    override fun sendImeiMode(imeiMode: ActionImeInputValue) {
        ChannelData.sendImeiMode(imeiMode).sendToTarget(dataChannel)
    }

    /**
     * Sends the first clipboard item as text; a non-text item becomes an empty string, and an
     * empty or missing clip sends nothing.
     */
    override fun sendLocalClipboard() {
        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cb.primaryClip
        if (clip != null && clip.itemCount > 0) {
            ChannelData.clipboard(clip.getItemAt(0).text?.toString() ?: "").sendToTarget(dataChannel)
        }
    }

    override fun setRtcStatsListener(l: RtcStatsListener) {
        // The listener is held by RtcStatsHelper, which receives the peer connection in
        // handleOffer and is started once the connection reports CONNECTED.
        RtcStatsHelper.setListener(l)
    }

    /**
     * Taken only by startConnection; no other method locks it.
     */
    private val connectionMutex = Mutex()

    /**
     * Teardown order: the sign-out is sent first because closeConnection closes the signaling
     * client, candidate state is reset so a later offer queues again, the sink and data channel
     * observer are detached before their objects are dropped, and the scopes are cancelled last.
     * An exception logs and skips every remaining step.
     */
    override fun dispose() {
        try {
            sendSignal(
                SignalingMessage.SignOutMessage(
                    IdentityType.Android,
                    config.roomId,
                    config.myId
                )
            )
            RtcStatsHelper.stop()
            remoteDescReady = false
            pendingCandidates.clear()
            // The container is lateinit and only assigned inside startConnection.
            if (::surfaceViewContainer.isInitialized) {
                surfaceViewContainer.removeAllViews()
            }
            videoTrack?.removeSink(proxyVideoSink)
            proxyVideoSink.setTarget(null)
            videoTrack = null
            dataChannel?.let {
                it.unregisterObserver()
                it.close()
            }
            dataChannel = null
            // Runs while eventListener is still set, so the CLOSE socket state it reports reaches
            // the listener before it is cleared below.
            closeConnection()
            eventListener = null
            SurfaceUtils.setListener(null)
            SurfaceUtils.release()
            cloudLoggingTree?.let {
                it.close()
                Timber.uproot(it)
                cloudLoggingTree = null
            }
            peerConnection = null
            initialized = false
            // Cancelling ioScope also ends the signaling collector started in init.
            ioScope.cancel()
            mainScope.cancel()
            YLogger.i("PullStreamRTCImpl disposed.", TAG)
        } catch (e: Exception) {
            YLogger.e("dispose() failed: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Used by dispose and by a leave-room message aimed at this client; view removal is posted to
     * mainScope because handleLeaveRoom runs on an IO thread.
     */
    private fun closeConnection() {
        rtcClient.close()
        signalClient?.close()
        mainScope.launch {
            surfaceViewContainer.removeAllViews()
        }
        eventListener?.onEvent(
            PullStreamEvent.SocketState(SocketStateType.CLOSE)
        )
    }

    private fun handleAnswer(message: SignalingMessage.AnswerMessage) {
        YLogger.i(message, TAG)
        // Handed straight to rtcClient; remoteDescReady is only set on the offer path.
        rtcClient.setRemoteAnswer(message.sdp)
    }

    /**
     * Status is checked before the error text: status 3 sends FailCode 10007 as a FailureCode,
     * status 2 sends 10001 with the server's error, and other statuses are matched on two error
     * substrings mapped to 10004 and 10006. Anything else is only logged.
     */
    private fun handleError(message: SignalingMessage.ErrorMessage) {
        YLogger.i("handleError====>$message", TAG)
        if (message.status == 3) {
            FailCode.fromCode(10007)?.let {
                eventListener?.onEvent(PullStreamEvent.FailureCode(it))
            }
        } else if (message.status == 2) {
            FailCode.fromCode(10001)?.let {
                eventListener?.onEvent(PullStreamEvent.Failed(it, message.error))
            }
        } else if (message.error.contains("云手机没有就绪")) {
            FailCode.fromCode(10004)?.let {
                eventListener?.onEvent(PullStreamEvent.Failed(it, "当前云机不可用"))
            }
        } else if (message.error.contains("token 验证失败")) {
            FailCode.fromCode(10006)?.let {
                eventListener?.onEvent(PullStreamEvent.Failed(it, "token 验证失败"))
            }
        }
    }

    /**
     * Parses the candidate JSON with Gson; a malformed candidate is logged and dropped.
     */
    private fun handleIceCandidate(message: SignalingMessage.ICEMessage) {
        val candidate: IceCandidate? = try {
            Gson().fromJson(message.ice, IceCandidate::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        YLogger.e("handleIceCandidates==> $candidate", TAG)
        if (candidate != null) {
            // candidates arriving before the remote description is set are queued
            // Locked with the flush in handleOffer, which runs on the main thread.
            synchronized(pendingCandidates) {
                if (remoteDescReady) {
                    rtcClient.addIceCandidate(candidate)
                } else {
                    pendingCandidates.add(candidate)
                }
            }
        }
    }

    private fun handleLeaveRoom(message: SignalingMessage.LeaveRoomMessage) {
        YLogger.i(message, TAG)
        // Leave-room notices for other peers are ignored; config.myId is the id assigned in
        // handlePeers.
        if (message.targetId != config.myId) {
            return
        }
        closeConnection()
    }

    private fun handleNotAvailable(message: SignalingMessage.NotAvailableMessage) {
        YLogger.i(message, TAG)
        // RoomUpperLimit maps to ROOM_UPPER_LIMIT; every other reason is reported as
        // CLOUD_NOT_AVAILABLE.
        if (message.reason == NotAvailableReason.RoomUpperLimit) {
            eventListener?.onEvent(
                PullStreamEvent.WebRtcState(WebRTCStateType.ROOM_UPPER_LIMIT)
            )
        } else {
            eventListener?.onEvent(
                PullStreamEvent.WebRtcState(WebRTCStateType.CLOUD_NOT_AVAILABLE)
            )
        }
    }

    private fun handleOffer(message: SignalingMessage.OfferMessage) {
        YLogger.i(message, TAG)
        // senderId is recorded on the collector thread before the hop to mainScope, so local
        // candidates gathered while the answer is built are addressed to this sender. The surface
        // listener and stats helper are attached before the offer is applied.
        senderId = message.senderId
        mainScope.launch {
            registerSurfaceListener()
            RtcStatsHelper.setPeerConnection(peerConnection)
            // The trailing callback flips remoteDescReady and drains the queue inside one
            // synchronized block, so each candidate either joins the queue before the drain or
            // sees the flag and is added directly.
            rtcClient.handleRemoteOffer(senderId, message.sdp) {
                synchronized(pendingCandidates) {
                    remoteDescReady = true
                    pendingCandidates.forEach { rtcClient.addIceCandidate(it) }
                    pendingCandidates.clear()
                }
            }
        }
    }

    private fun handlePeers(message: SignalingMessage.PeersMessage) {
        YLogger.i("handlePeers====>${System.currentTimeMillis()}", TAG)
        // Stores the id the server assigned to this client, later used for sign-out and to filter
        // leave-room messages, then reports ENTER_ROOM.
        config.myId = message.myId
        eventListener?.onEvent(
            PullStreamEvent.WebRtcState(WebRTCStateType.ENTER_ROOM)
        )
    }

    private fun handleKickOut() {
        // Reported as FailCode 10005 when that code resolves.
        FailCode.fromCode(10005)?.let {
            eventListener?.onEvent(PullStreamEvent.Failed(it, "已被踢出房间"))
        }
    }

    private fun handleWebSocketState(message: SignalingMessage.WebSocketMessage) {
        // Status 1 is reported as CONNECT; every other status is reported as CLOSE.
        if (message.status == 1) {
            eventListener?.onEvent(PullStreamEvent.SocketState(SocketStateType.CONNECT))
        } else {
            eventListener?.onEvent(PullStreamEvent.SocketState(SocketStateType.CLOSE))
        }
    }

    /**
     * WebRTC calls these methods on its own threads, so track work is posted to mainScope. Each
     * override calls super first so PeerObserverEx keeps its own handling.
     */
    private val peerObserver: PeerObserverEx = object : PeerObserverEx() {
        override fun onIceCandidateError(event: IceCandidateErrorEvent?) {
            super.onIceCandidateError(event)
            val msg = "WebRTC, PeerObserverEx: ICE candidate error: ${event?.errorText}"
            Timber.tag(TAG).e(msg)
            YLogger.e(msg, TAG)
            eventListener?.onEvent(
                PullStreamEvent.IceError("onIceCandidateError: ${event?.errorText}")
            )
        }

        // Every state is forwarded as ConnectionStateChange before the specific handling:
        // CONNECTED starts stats and sends ConnectedState(1), DISCONNECTED stops stats and sends
        // FailCode 10003, FAILED sends FailCode 10002 and leaves stats to dispose.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            super.onConnectionChange(newState)
            Timber.tag(TAG).i("WebRTC, PeerObserverEx: onConnectionChange: $newState")
            YLogger.i("WebRTC, PeerObserverEx: onConnectionChange: $newState", TAG)
            eventListener?.onEvent(
                PullStreamEvent.ConnectionStateChange(newState)
            )
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    RtcStatsHelper.start()
                    eventListener?.onEvent(
                        PullStreamEvent.ConnectedState(1)
                    )
                }

                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    RtcStatsHelper.stop()
                    FailCode.fromCode(10003)?.let {
                        eventListener?.onEvent(
                            PullStreamEvent.Failed(
                                it,
                                "投屏以断开连接"
                            )
                        )
                    }
                }

                PeerConnection.PeerConnectionState.FAILED -> {
                    FailCode.fromCode(10002)?.let {
                        eventListener?.onEvent(
                            PullStreamEvent.Failed(
                                it,
                                "连接失败，请稍后重试"
                            )
                        )
                    }
                }

                else -> {}
            }
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            super.onTrack(transceiver)
            // Only video tracks are kept; audio tracks are not touched here, and the assignment
            // and sink attachment run on the main thread.
            transceiver?.receiver?.track()?.let { track ->
                if (track is VideoTrack) {
                    mainScope.launch {
                        videoTrack = track
                        track.addSink(proxyVideoSink)
                    }
                }
            }
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            super.onIceConnectionChange(newState)
            Timber.tag(TAG).i("WebRTC, PeerObserverEx:onIceConnectionChange: $newState")
            YLogger.i("WebRTC, PeerObserverEx:onIceConnectionChange: $newState", TAG)
            // Every ICE state, including normal progress, is forwarded as an IceError event, so a
            // listener has to read the text to tell progress from failure.
            eventListener?.onEvent(
                PullStreamEvent.IceError("onIceConnectionChange: $newState")
            )
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED -> {
                    Timber.tag(TAG).e("WebRTC, PeerObserverEx: ICE connection success")
                    YLogger.e("WebRTC, PeerObserverEx: ICE connection success", TAG)
                    // A single stats snapshot is taken when ICE connects and passed to
                    // RtcStatsHelper.
                    peerConnection?.getStats { report ->
                        RtcStatsHelper.onStatsReport(report)
                    }
                }

                PeerConnection.IceConnectionState.FAILED -> {
                    Timber.tag(TAG).e("WebRTC, PeerObserverEx: ICE connection failed: reason follow")
                    YLogger.e("WebRTC, PeerObserverEx: ICE connection failed: reason follow", TAG)
                    // RtcStatsHelper logs the failure details that the message above refers to.
                    RtcStatsHelper.logIceFailure()
                }

                else -> {}
            }
        }

        override fun onRemoveTrack(receiver: RtpReceiver?) {
            super.onRemoveTrack(receiver)
        }

        override fun onIceCandidate(candidate: IceCandidate?) {
            super.onIceCandidate(candidate)
            candidate?.let {
                // Local candidates go through rtcClient to the sender of the last offer.
                rtcClient.sendIceCandidate(it, senderId)
            }
        }

        override fun onDataChannel(dataChannel: DataChannel?) {
            super.onDataChannel(dataChannel)
            YLogger.i("receive one DataChannel create. channelId: ${dataChannel?.id()}")
            // The channel is opened by the remote side; storing it enables the send methods, and
            // dataChannelObserver handles its inbound messages.
            this@PullStreamRTCImpl.dataChannel = dataChannel
            dataChannel?.registerObserver(dataChannelObserver)
            mainScope.launch {
                YLogger.i("DataChannel state: ${this@PullStreamRTCImpl.dataChannel?.state()}")
            }
        }

        override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            super.onStandardizedIceConnectionChange(newState)
            Timber.tag(TAG).i("WebRTC, PeerObserverEx:onStandardizedIceConnectionChange: $newState")
            YLogger.i("WebRTC, PeerObserverEx:onStandardizedIceConnectionChange: $newState", TAG)
            // Forwarded in the same IceError form as onIceConnectionChange, with a different
            // prefix.
            eventListener?.onEvent(
                PullStreamEvent.IceError("onStandardizedIceConnectionChange: $newState")
            )
        }
    }

    /**
     * Only onMessage acts; buffered-amount and state changes are ignored.
     */
    private val dataChannelObserver: DataChannel.Observer = object : DataChannel.Observer {
        override fun onBufferedAmountChange(amount: Long) {}
        override fun onStateChange() {}
        override fun onMessage(buffer: DataChannel.Buffer?) {
            buffer?.let {
                // The buffer is decoded as UTF-8 JSON into ChannelData; an unparsable payload, a
                // missing type or missing data ends the handling. The data field is itself a JSON
                // string that each branch parses again.
                val s = StandardCharsets.UTF_8.decode(it.data).toString()
                var channelData: ChannelData? = null
                try {
                    channelData = Gson().fromJson(s, ChannelData::class.java)
                } catch (e: Exception) {
                    YLogger.e("DataChannel data resolve failed: ${e.message}")
                }
                YLogger.i("data channel received data: onMessage: $channelData")
                if (channelData == null || channelData.type == null) {
                    YLogger.e("DataChannel data resolve failed: unknown data type")
                    return
                }
                if (channelData.data == null) {
                    return
                }
                when (channelData.type) {
                    ChannelDataType.ActionUpdateCloudStatus -> {
                        try {
                            // Passes rotation, screen size and gesture mode to SurfaceUtils, then
                            // reports the level; a malformed payload is only logged.
                            val cloudDeviceData =
                                Gson().fromJson(channelData.data, CloudDeviceData::class.java)
                            SurfaceUtils.setCloudDeviceInfo(
                                cloudDeviceData.rotation,
                                cloudDeviceData.screenWidth,
                                cloudDeviceData.screenHeight,
                                cloudDeviceData.gestureMode
                            )
                            eventListener?.onEvent(
                                PullStreamEvent.CloudStatus(cloudDeviceData.level)
                            )
                        } catch (e: Exception) {
                            YLogger.e("DataChannel ActionCommandEvent resolve failed: ${e.message}")
                        }
                    }

                    ChannelDataType.ActionCommandEvent -> {
                        try {
                            // action and value are compared as strings with enum names; unknown
                            // actions are ignored, and any value other than ENABLE's name
                            // disables. Example: action ACTION_CONTROL_AUDIO with value ENABLE
                            // calls enableAudio, while the same action with any other value calls
                            // disableAudio.
                            val eventValueModel = Gson().fromJson(
                                channelData.data,
                                ActionCommandEventTypeModel::class.java
                            )
                            val eventType = eventValueModel.action
                            if (eventType == ActionCommandEventType.ACTION_CONTROL_VIDEO_AND_AUDIO.name) {
                                if (eventValueModel.value == ActionCommandEventValue.ENABLE.name) {
                                    YLogger.i("receive ACTION_CONTROL_VIDEO_AND_AUDIO -> ENABLE: rtc pull stream client open video and audio")
                                    rtcClient.enableVideoAndAudio()
                                } else {
                                    YLogger.i("receive ACTION_CONTROL_VIDEO_AND_AUDIO -> DISABLE: rtc pull stream client close video and audio")
                                    rtcClient.disableVideoAndAudio()
                                }
                            } else if (eventType == ActionCommandEventType.ACTION_CONTROL_VIDEO.name) {
                                if (eventValueModel.value == ActionCommandEventValue.ENABLE.name) {
                                    YLogger.i("receive ACTION_CONTROL_VIDEO -> ENABLE: rtc pull stream client open video")
                                    rtcClient.enableVideo()
                                } else {
                                    YLogger.i("receive ACTION_CONTROL_VIDEO -> DISABLE: rtc pull stream client close video")
                                    rtcClient.disableVideo()
                                }
                            } else if (eventType == ActionCommandEventType.ACTION_CONTROL_AUDIO.name) {
                                if (eventValueModel.value == ActionCommandEventValue.ENABLE.name) {
                                    YLogger.i("receive ACTION_CONTROL_AUDIO -> ENABLE: rtc pull stream client open audio")
                                    rtcClient.enableAudio()
                                } else {
                                    YLogger.i("receive ACTION_CONTROL_AUDIO -> DISABLE: rtc pull stream client close audio")
                                    rtcClient.disableAudio()
                                }
                            }
                        } catch (e: Exception) {
                            YLogger.e("DataChannel ActionCommandEvent resolve failed: ${e.message}")
                        }
                    }

                    ChannelDataType.CloudClipData -> {
                        // data was checked for null above, so the !! here cannot throw.
                        eventListener?.onEvent(
                            PullStreamEvent.ClipboardReceived(channelData.data!!)
                        )
                    }

                    else -> {}
                }
            } ?: YLogger.e("data channel buffer is NULL!!!")
        }
    }

    private fun sendPong() {
        // Pongs travel over signaling, not over the data channel.
        sendSignal(SignalingMessage.PongMessage())
    }

    /**
     * Installed on each offer; dispose removes it with setListener(null). Heartbeats are answered
     * with a pong, and a close by the peer is reported as REQUEST_CLOUD.
     */
    internal fun registerSurfaceListener() {
        SurfaceUtils.setListener(object : SurfaceUtils.Listener {
            override fun onHeartBeat() {
                sendPong()
            }

            override fun onCloseByPeer() {
                eventListener?.onEvent(
                    PullStreamEvent.WebRtcState(WebRTCStateType.REQUEST_CLOUD)
                )
            }
        })
    }

    private fun sendSignal(message: SignalingMessage) {
        // Serializes with Gson and sends over the signaling socket; messages are dropped while
        // signalClient is null, which is before startConnection creates it. signalingForward also
        // uses this method as its send callback.
        val jsonStr = Gson().toJson(message)
        this.signalClient?.send(jsonStr)
    }
}
