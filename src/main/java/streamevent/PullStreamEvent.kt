package streamevent

import com.ixtato.pullstream.listener.FailCode
import com.ixtato.pullstream.listener.SocketStateType
import com.ixtato.pullstream.listener.WebRTCStateType
import org.webrtc.PeerConnection

/**
 * What PullStreamRTCImpl tells its listener.
 */
sealed class PullStreamEvent {
    data class SocketState(val state: SocketStateType) : PullStreamEvent()
    data class WebRtcState(val state: WebRTCStateType) : PullStreamEvent()
    data class Failed(val code: FailCode, val message: String) : PullStreamEvent()
    data class FailureCode(val code: FailCode) : PullStreamEvent()
    data class IceError(val message: String) : PullStreamEvent()
    data class ConnectionStateChange(val state: PeerConnection.PeerConnectionState?) : PullStreamEvent()
    data class ConnectedState(val state: Int) : PullStreamEvent()
    data class CloudStatus(val level: Int) : PullStreamEvent()
    data class ClipboardReceived(val text: String) : PullStreamEvent()
}

fun interface PullStreamEventListener {
    fun onEvent(event: PullStreamEvent)
}

/**
 * Statistics of the peer connection, from RtcStatsHelper.
 */
interface RtcStatsListener {
    /** The local candidate type of the selected pair: host, srflx, prflx or relay. */
    fun onCandidateType(candidateType: String)

    /** key is "rtt" (seconds), "loss_rate" (lost / (lost + received)) or "jitter" (seconds). */
    fun onNetStats(key: String, value: Double)
}
