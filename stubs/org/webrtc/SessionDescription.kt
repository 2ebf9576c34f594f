/*
 * Stand-in for the org.webrtc value types around a peer connection (the native WebRTC library cannot load on a
 * JVM): SessionDescription, SdpObserver, MediaConstraints, IceCandidate, IceCandidateErrorEvent and the stats
 * report - the members the app calls.
 */
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints

/** sdp is a candidate line: "candidate:<foundation> <component> <protocol> <priority> <ip> <port> typ <type>". */
class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    override fun toString() = "$sdpMid:$sdpMLineIndex:$sdp"
}

class IceCandidateErrorEvent(@JvmField val errorText: String)

class RTCStats(val type: String, val id: String, val members: Map<String, Any>) {
    override fun toString() = "{type: $type, id: $id, $members}"
}

class RTCStatsReport(val statsMap: Map<String, RTCStats>) {
    override fun toString() = statsMap.values.joinToString()
}

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
