/*
 * Stand-in for org.webrtc.PeerConnection and PeerConnectionFactory (the native WebRTC library cannot load on a
 * JVM), answering side only: it takes the remote offer, whose candidate lines name the cloud phone's loopback TCP
 * address, answers, connects to a candidate once both descriptions are set, and carries the data channel, video
 * frames and pings over that link (PeerLink). States, the local candidate and the stats (rtt, loss, jitter,
 * candidate types) come from what happens on the link.
 */
package org.webrtc

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Unlike the library, createPeerConnection here never returns null and the PeerConnection is Java
 * only: candidates are reached by plain TCP connects on its signalling thread, the single local
 * candidate appears only after a connect succeeds, and states and stats come from that TCP link
 * rather than from ICE and RTP.
 */
class PeerConnectionFactory private constructor() {
    class Builder {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * The configuration, and so its ICE servers, is ignored here, while the library uses them to
     * gather candidates.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    /**
     * Empty here; the library's dispose frees the factory's native resources.
     */
    fun dispose() {}

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

    class IceServer private constructor(val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            fun createIceServer() = IceServer(urls)
        }

        companion object {
            @JvmStatic
            fun builder(url: String) = Builder(listOf(url))
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onStandardizedIceConnectionChange(newState: IceConnectionState?)
        fun onConnectionChange(newState: PeerConnectionState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidateError(event: IceCandidateErrorEvent?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onTrack(transceiver: RtpTransceiver?)
        fun onRemoveTrack(receiver: RtpReceiver?)
    }

    /** Runs the API's work and callbacks in order, as the library's signalling thread does. */
    private val signaling = Executors.newSingleThreadExecutor { Thread(it, "pc-signaling").apply { isDaemon = true } }
    private val remoteCandidates = CopyOnWriteArrayList<String>()
    private val tried = HashSet<String>()
    private val receivers = CopyOnWriteArrayList<RtpTransceiver>()
    @Volatile private var remote: SessionDescription? = null
    @Volatile private var local: SessionDescription? = null
    @Volatile private var link: PeerLink? = null
    @Volatile private var channel: DataChannel? = null
    @Volatile private var closed = false
    @Volatile private var iceState = IceConnectionState.NEW
    // inbound video, for the stats
    @Volatile private var firstSeq = -1
    @Volatile private var maxSeq = -1
    @Volatile private var framesReceived = 0L
    @Volatile private var lastTransit = Long.MIN_VALUE
    @Volatile private var jitter = 0.0
    @Volatile private var frameSize = 0 to 0

    val transceivers: List<RtpTransceiver> get() = receivers

    fun iceConnectionState(): IceConnectionState = iceState

    /**
     * Any description is accepted and onSetFailure is never called here, while the library reports
     * a malformed or out-of-order description through it; remote tracks get the fixed ids video0
     * and audio0 rather than ids taken from the SDP.
     */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        remote = sdp
        sdp.description.lines().map { it.trim() }.filter { it.startsWith("a=candidate:") }
            .forEach { remoteCandidates.addIfAbsent(it.removePrefix("a=")) }
        if (sdp.type == SessionDescription.Type.OFFER) {
            if ("m=video" in sdp.description) addRemoteTrack(VideoTrack("video0"))
            if ("m=audio" in sdp.description) addRemoteTrack(AudioTrack("audio0"))
        }
        observer.onSetSuccess()
        tryConnect()
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val offer = remote
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            observer.onCreateFailure("no remote offer")
            return@post
        }
        val media = offer.description.lines().map { it.trim() }.filter { it.startsWith("m=") || it.startsWith("a=mid:") }
        val lines = listOf("v=0", "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0") + media
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, lines.joinToString("\r\n", postfix = "\r\n")))
    }

    /**
     * The library starts gathering local candidates once this is set; this stub only calls
     * tryConnect and reports its one local candidate after a TCP connect succeeds.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        local = sdp
        observer.onSetSuccess()
        tryConnect()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        remoteCandidates.addIfAbsent(candidate.sdp)
        post { tryConnect() }
        return true
    }

    fun getStats(callback: RTCStatsCollectorCallback) = post {
        link?.ping()
        callback.onStatsDelivered(report())
    }

    fun close() {
        if (closed) return
        closed = true
        link?.close()
        channel?.closed()
        iceState = IceConnectionState.CLOSED
    }

    fun dispose() {
        close()
        signaling.shutdown()
    }

    private fun post(block: () -> Unit) {
        if (!closed) runCatching { signaling.execute(block) }
    }

    private fun addRemoteTrack(track: MediaStreamTrack) {
        val transceiver = RtpTransceiver(RtpReceiver(track))
        receivers += transceiver
        observer.onTrack(transceiver)
    }

    /** ICE over TCP: once both descriptions are set, tries each remote candidate not tried yet. */
    private fun tryConnect() {
        if (closed || link != null || remote == null || local == null) return
        val fresh = remoteCandidates.filter { tried.add(it) }
        if (fresh.isEmpty()) return
        if (iceState == IceConnectionState.NEW) {
            setIce(IceConnectionState.CHECKING)
            observer.onConnectionChange(PeerConnectionState.CONNECTING)
        }
        for (candidate in fresh) {
            // candidate:<foundation> <component> <protocol> <priority> <ip> <port> typ <type>
            val f = candidate.split(" ")
            val ip = f.getOrElse(4) { "" }
            val port = f.getOrNull(5)?.toIntOrNull() ?: 0
            try {
                val socket = Socket().apply { connect(InetSocketAddress(ip, port), 3000); tcpNoDelay = true }
                val l = PeerLink(socket, ::onLinkFrame, ::onLinkClosed)
                link = l
                observer.onIceCandidate(
                    IceCandidate("0", 0, "candidate:1 1 tcp 2130706431 ${socket.localAddress.hostAddress} ${socket.localPort} typ host")
                )
                setIce(IceConnectionState.CONNECTED)
                observer.onConnectionChange(PeerConnectionState.CONNECTED)
                l.start().ping()
                return
            } catch (e: Exception) {
                observer.onIceCandidateError(IceCandidateErrorEvent("tcp:$ip:$port: ${e.message ?: e}"))
            }
        }
        setIce(IceConnectionState.FAILED)
        observer.onConnectionChange(PeerConnectionState.FAILED)
    }

    private fun setIce(state: IceConnectionState) {
        iceState = state
        observer.onIceConnectionChange(state)
        observer.onStandardizedIceConnectionChange(state)
    }

    private fun onLinkFrame(kind: Char, payload: ByteArray) {
        when (kind) {
            'D' -> DataChannel(String(payload), 0) { k, bytes -> link?.send(k, bytes) ?: false }.also {
                channel = it
                observer.onDataChannel(it)
            }
            'M' -> channel?.receive(payload)
            'C' -> channel?.closed()
            'V' -> onVideoFrame(ByteBuffer.wrap(payload))
        }
    }

    private fun onVideoFrame(b: ByteBuffer) {
        val seq = b.int
        val sentAt = b.long
        val width = b.int
        val height = b.int
        if (firstSeq < 0) firstSeq = seq
        maxSeq = maxOf(maxSeq, seq)
        framesReceived++
        // interarrival jitter (RFC 3550), in seconds
        val transit = System.currentTimeMillis() - sentAt
        if (lastTransit != Long.MIN_VALUE) jitter += (abs(transit - lastTransit) / 1000.0 - jitter) / 16
        lastTransit = transit
        frameSize = width to height
        val frame = VideoFrame(VideoFrame.Buffer(width, height))
        receivers.mapNotNull { it.receiver.track() as? VideoTrack }.forEach { it.deliver(frame) }
    }

    private fun onLinkClosed() {
        if (closed) return
        channel?.closed()
        setIce(IceConnectionState.DISCONNECTED)
        observer.onConnectionChange(PeerConnectionState.DISCONNECTED)
    }

    private fun report(): RTCStatsReport {
        val stats = ArrayList<RTCStats>()
        remoteCandidates.forEachIndexed { i, c ->
            val f = c.split(" ")
            stats += RTCStats("remote-candidate", "R$i",
                mapOf("address" to f.getOrElse(4) { "" }, "port" to (f.getOrNull(5)?.toIntOrNull() ?: 0), "candidateType" to f.getOrElse(7) { "" }))
        }
        link?.let { l ->
            val s = l.socket
            stats += RTCStats("local-candidate", "L0",
                mapOf("address" to s.localAddress.hostAddress, "port" to s.localPort, "protocol" to "tcp", "candidateType" to "host"))
            val remoteId = "R" + remoteCandidates.indexOfFirst { it.split(" ").getOrNull(5) == s.port.toString() }
            val pair = mutableMapOf<String, Any>("localCandidateId" to "L0", "remoteCandidateId" to remoteId,
                "state" to if (l.closed) "failed" else "succeeded", "nominated" to true)
            if (l.rtt >= 0) pair["currentRoundTripTime"] = l.rtt
            stats += RTCStats("candidate-pair", "CP0", pair)
            stats += RTCStats("transport", "T0", mapOf("selectedCandidatePairId" to "CP0"))
        }
        if (firstSeq >= 0) {
            // packetsReceived counts whole 'V' frames here, where the library counts RTP packets,
            // so packetsLost is a count of missing frame sequence numbers.
            stats += RTCStats("inbound-rtp", "IV0", mapOf("kind" to "video",
                "packetsReceived" to framesReceived, "packetsLost" to (maxSeq - firstSeq + 1 - framesReceived),
                "jitter" to jitter, "framesReceived" to framesReceived,
                "frameWidth" to frameSize.first, "frameHeight" to frameSize.second))
        }
        return RTCStatsReport(stats.associateBy { it.id })
    }
}
