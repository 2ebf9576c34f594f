/*
 * Holds one visibility flag, the same Boolean that PullStreamRTC.changeStreamStatus takes.
 */
package com.ixtato.pullstream.webrtc.data

data class TrackEventData(
    val visible: Boolean,
)
