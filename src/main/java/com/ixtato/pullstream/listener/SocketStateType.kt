/*
 * Signalling socket states; WebrtcClient treats only CLOSE as a reason for its Reconnect report.
 */
package com.ixtato.pullstream.listener

enum class SocketStateType {
    CONNECT,
    SUCC,
    CLOSE,
    ERROR,
    DISCONNECTED_SIG,
}
