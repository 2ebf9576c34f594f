/*
 * setPeerConnection and setListener write volatile fields that the polling coroutine reads, so
 * either can be set or cleared while polling runs. start replaces any running poll and stop
 * cancels it. On each tick the peer connection is asked for stats, and its callback runs
 * onStatsReport, which reports to whichever listener is set at that moment.
 */
package rtcstats

import com.android.cscast.infrastructure.util.YLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import streamevent.RtcStatsListener

/**
 * Reads the peer connection's stats every two seconds while it is connected and tells the listener the local
 * candidate type of the selected pair, the round-trip time, the video packet loss rate and the jitter.
 */
object RtcStatsHelper {
    private const val TAG = "RtcStatsHelper"
    private const val INTERVAL_MS = 2000L
    /**
     * The SupervisorJob keeps one failed poll from cancelling the scope, so start can launch again
     * later.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile
    private var peerConnection: PeerConnection? = null
    @Volatile
    private var listener: RtcStatsListener? = null
    /**
     * Only touched inside the synchronized start and stop.
     */
    private var job: Job? = null

    fun setPeerConnection(pc: PeerConnection?) {
        peerConnection = pc
    }

    fun setListener(l: RtcStatsListener?) {
        listener = l
    }

    @Synchronized
    fun start() {
        // Cancelling first keeps at most one poll running when start is called twice.
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                // The delay comes first, so the first stats arrive about two seconds after start.
                delay(INTERVAL_MS)
                // With no peer connection set, the tick passes without asking for stats.
                peerConnection?.getStats { onStatsReport(it) }
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }

    fun onStatsReport(report: RTCStatsReport) {
        val l = listener ?: return
        val stats = report.statsMap
        // The transport's selectedCandidatePairId names the pair in use.
        val pairId = stats.values.firstOrNull { it.type == "transport" }?.members?.get("selectedCandidatePairId")
        // When no such id is found, the first nominated candidate-pair is used instead.
        val pair = stats[pairId] ?: stats.values.firstOrNull { it.type == "candidate-pair" && it.members["nominated"] == true }
        if (pair != null) {
            (stats[pair.members["localCandidateId"]]?.members?.get("candidateType") as? String)?.let { l.onCandidateType(it) }
            (pair.members["currentRoundTripTime"] as? Number)?.let { l.onNetStats("rtt", it.toDouble()) }
        }
        stats.values.firstOrNull { it.type == "inbound-rtp" && it.members["kind"] == "video" }?.let { video ->
            val lost = number(video, "packetsLost")
            val received = number(video, "packetsReceived")
            // The loss rate is a fraction: 5 lost and 95 received gives 0.05, and with neither
            // counted nothing is reported, which avoids dividing by zero.
            if (lost + received > 0) l.onNetStats("loss_rate", lost / (lost + received))
            (video.members["jitter"] as? Number)?.let { l.onNetStats("jitter", it.toDouble()) }
        }
    }

    /** Logs the candidates and pairs of the connection whose ICE has failed. */
    fun logIceFailure() {
        // Local and remote candidate types both end in "candidate"; if none match, one "no
        // candidates" line is logged.
        peerConnection?.getStats { report ->
            report.statsMap.values.filter { it.type.endsWith("candidate") || it.type == "candidate-pair" }
                .ifEmpty { listOf("no candidates") }
                .forEach { YLogger.e("ICE failure: $it", TAG) }
        }
    }

    /**
     * A missing or non-numeric member counts as 0.0.
     */
    private fun number(stats: RTCStats, key: String) = (stats.members[key] as? Number)?.toDouble() ?: 0.0
}
