/*
 * Switch taken by PullStreamRTC.sendImeiMode and carried back in PullMonitorState.ImeiStatus.
 */
package com.ixtato.pullstream.webrtc.data

enum class ActionImeInputValue {
    ENABLE,
    DISABLE,
}
