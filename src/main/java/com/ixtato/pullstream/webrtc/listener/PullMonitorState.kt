/*
 * Being sealed, the hierarchy lets a listener's when cover every state without an else branch, and
 * each state reaches the listener through its single method.
 */
package com.ixtato.pullstream.webrtc.listener

import com.ixtato.pullstream.listener.FailCode
import com.ixtato.pullstream.listener.SocketStateType
import com.ixtato.pullstream.webrtc.data.ActionImeInputValue
import org.webrtc.PeerConnection

/**
 * States of a WebrtcClient connection, as its PullMonitorStateListener sees them.
 */
sealed class PullMonitorState {
    data class OnSocketStateChanged(val socketState: SocketStateType) : PullMonitorState()
    data class OnWebRTCStateChanged(val rtcState: WebRTCStateType) : PullMonitorState()
    data class OnIceStateChanged(val message: String) : PullMonitorState()
    /**
     * The state is nullable, so a listener has to handle a null peer-connection state.
     */
    data class OnConnectionChange(val state: PeerConnection.PeerConnectionState?) : PullMonitorState()
    /**
     * A single object with no fields, so it is matched with is or == rather than destructured.
     */
    object ConnectSuccess : PullMonitorState()
    /**
     * The only state with two values: a FailCode and a readable message.
     */
    data class Failure(val code: FailCode, val errorMessage: String) : PullMonitorState()
    data class CameraFail(val message: String) : PullMonitorState()
    data class CurrentClarity(val level: Int) : PullMonitorState()
    /** wasEverConnected: whether the connection had reached the room before it was lost. */
    data class Reconnect(val wasEverConnected: Boolean?) : PullMonitorState()
    data class CloudClipData(val data: String) : PullMonitorState()
    data class ImeiStatus(val imeiMode: ActionImeInputValue) : PullMonitorState()
}

/**
 * A fun interface, so a lambda can be passed wherever a listener is expected.
 */
fun interface PullMonitorStateListener {
    fun onStateChanged(state: PullMonitorState)
}
