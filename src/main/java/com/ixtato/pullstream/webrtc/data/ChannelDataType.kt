/*
 * Kinds of data-channel message; a sent key event carries the name ActionInput in its JSON type
 * field.
 */
package com.ixtato.pullstream.webrtc.data

enum class ChannelDataType {
    ClickData,
    ActionRequestCloudDeviceInfo,
    ActionCommandEvent,
    ActionInput,
    ActionClarity,
    ActionImeInput,
    ActionTrack,
    ActionUpdateCloudStatus,
    ClipboardData,
    CloudClipData,
}
