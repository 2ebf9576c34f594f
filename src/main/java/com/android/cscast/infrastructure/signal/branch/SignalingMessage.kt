/*
 * Models the signalling socket's messages as one sealed hierarchy: each subclass passes its
 * SignalingType constant's enum name up as type, so a serialized message holds both type and its
 * own fields. Field names such as turn_key and connector_type are the wire names as written.
 */
package com.android.cscast.infrastructure.signal.branch

/**
 * Signalling messages as Gson writes and reads them: every message carries its type, whose value is
 * the SignalingType's name. WebSocketMessage only reports the socket's state to collectors.
 */
sealed class SignalingMessage(val type: String) {
    /**
     * Every sign-in field is non-null, so a sign-in always carries identity, name, TURN keys,
     * token and connector.
     */
    class SignInMessage(
        val identityType: IdentityType,
        val name: String,
        val turn_key: List<String>,
        val token: String,
        val connector_type: ConnectorType,
    ) : SignalingMessage(SignalingType.SignIn.toString())

    /**
     * All fields default to null, so SignOutMessage() with no arguments is valid.
     */
    class SignOutMessage(
        val identityType: IdentityType? = null,
        val name: String? = null,
        val myId: String? = null,
    ) : SignalingMessage(SignalingType.SignOut.toString())

    class PeersMessage(val myId: String) : SignalingMessage(SignalingType.Peers.toString())

    class NewPeerMessage(val peerId: String? = null) : SignalingMessage(SignalingType.NewPeer.toString())

    /**
     * An offer names its sender, while answers and ICE candidates below name their target.
     */
    class OfferMessage(val senderId: String, val sdp: String) : SignalingMessage(SignalingType.Offer.toString())

    class AnswerMessage(val targetId: String, val sdp: String) : SignalingMessage(SignalingType.Answer.toString())

    class ICEMessage(val targetId: String, val ice: String) : SignalingMessage(SignalingType.IceCandidates.toString())

    /**
     * Messages without fields carry only their type.
     */
    class BreakMessage : SignalingMessage(SignalingType.Break.toString())

    class LeaveRoomMessage(val targetId: String) : SignalingMessage(SignalingType.LeaveRoom.toString())

    class KickOutMessage : SignalingMessage(SignalingType.KickOut.toString())

    /**
     * reason may be null when the server gives none.
     */
    class NotAvailableMessage(val reason: NotAvailableReason?) : SignalingMessage(SignalingType.NotAvailable.toString())

    class PingMessage : SignalingMessage(SignalingType.Ping.toString())

    class PongMessage : SignalingMessage(SignalingType.Pong.toString())

    class RequestScreenshotMessage : SignalingMessage(SignalingType.RequestScreenshot.toString())

    class SwitchControlMessage : SignalingMessage(SignalingType.SwitchControl.toString())

    class GroupRequestScreenMessage : SignalingMessage(SignalingType.GroupRequestScreen.toString())

    class SendActionMessage : SignalingMessage(SignalingType.GroupSendAction.toString())

    class ErrorMessage(val status: Int, val error: String) : SignalingMessage(SignalingType.Error.toString())

    /** 1: the socket opened; 2: it closed. */
    class WebSocketMessage(val status: Int) : SignalingMessage("WebSocket")
}
