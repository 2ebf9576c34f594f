package com.android.cscast.infrastructure.signal.branch

/**
 * Message types on the signalling socket; the wire value of a message's type is the constant's name.
 */
enum class SignalingType {
    SignIn,
    SignOut,
    Peers,
    NewPeer,
    Offer,
    Answer,
    IceCandidates,
    Break,
    LeaveRoom,
    KickOut,
    NotAvailable,
    Ping,
    Pong,
    RequestScreenshot,
    SwitchControl,
    GroupRequestScreen,
    GroupSendAction,
    Error,
}

enum class IdentityType {
    Android,
    Cloud,
}

enum class ConnectorType {
    webrtc,
}

enum class NotAvailableReason {
    RoomUpperLimit,
    CloudNotReady,
}
