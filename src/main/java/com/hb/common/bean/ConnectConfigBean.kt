package com.hb.common.bean

/**
 * How to reach one device: its signalling server, room, token and TURN hosts.
 */
class ConnectConfigBean {
    var signalServerUrl: String = ""
    var roomId: String = ""
    var token: String = ""
    var hostTurn: List<String> = emptyList()
}
