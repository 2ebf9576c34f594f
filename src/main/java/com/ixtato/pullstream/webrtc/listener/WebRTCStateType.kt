package com.ixtato.pullstream.webrtc.listener

/**
 * Room and picture states that the cast screen handles.
 */
enum class WebRTCStateType {
    ENTER_ROOM,
    KICK_OUT,
    FIRST_FRAME,
    CLOUD_NOT_AVAILABLE,
    ROOM_UPPER_LIMIT,
}
