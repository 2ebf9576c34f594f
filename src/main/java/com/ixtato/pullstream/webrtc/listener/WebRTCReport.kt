/*
 * Each report carries either a CandidateType or one named network value, and reaches the
 * single-method listener.
 */
package com.ixtato.pullstream.webrtc.listener

/**
 * Network reports of a WebrtcClient connection.
 */
sealed class WebRTCReport {
    data class OnCandidateTypeReport(val candidateType: CandidateType) : WebRTCReport()

    /** key is "rtt", "loss_rate" or "jitter". */
    data class OnNetTypeReport(val key: String, val value: Any) : WebRTCReport()
}

enum class CandidateType(val type: String, val description: String) {
    HOST("host", "直连"),
    SRFLX("srflx", "P2P穿透"),
    PRFLX("prflx", "P2P穿透"),
    RELAY("relay", "中继"),
    UNKNOWN("", "未知");

    companion object {
        /**
         * Matches the type string exactly, so any unmatched string, such as "Relay" against
         * "relay", gives UNKNOWN.
         */
        fun fromType(type: String): CandidateType = values().firstOrNull { it.type == type } ?: UNKNOWN
    }
}

fun interface WebRTCReportListener {
    fun onWebRTCReport(report: WebRTCReport)
}
