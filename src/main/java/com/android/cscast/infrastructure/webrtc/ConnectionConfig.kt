package com.android.cscast.infrastructure.webrtc

/**
 * Settings of one pull-stream connection. The engine fills in turnKey and defTurnServerUri after its TURN probe
 * and myId once the signalling server has taken it into the room.
 */
class ConnectionConfig(
    val signalServerUrl: String?,
    val roomId: String,
    val token: String = "",
    val hostTurn: List<String> = emptyList(),
    val spareTurn: List<String> = emptyList(),
) {
    var defTurnServerUri: String = hostTurn.firstOrNull() ?: ""
    var turnKey: List<String> = emptyList()
    var myId: String = ""
}
