/*
 * Holds one clarity level, the same Int that PullStreamRTC.sendClarityLevel takes.
 */
package com.ixtato.pullstream.webrtc.data

data class ClarityData(
    val level: Int,
)
