package com.ixtato.pullstream.webrtc.data

/**
 * One touch in 0..1 coordinates of the picture; Gson writes the property names as JSON keys.
 */
data class TouchData(
    val event: Int,
    val index: Int,
    val x: Float,
    val y: Float,
    val downtime: Int,
    val extra: String?,
    val device: String,
)
