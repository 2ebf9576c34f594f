package com.ixtato.pullstream.listener

/**
 * Room states that PullStreamRTCImpl reports.
 */
enum class WebRTCStateType {
    ENTER_ROOM,
    ROOM_UPPER_LIMIT,
    CLOUD_NOT_AVAILABLE,
    REQUEST_CLOUD,
}
