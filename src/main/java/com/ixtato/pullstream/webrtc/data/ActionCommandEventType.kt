/*
 * Values of an ActionCommandEvent's action; ActionCommandEventTypeModel holds their names as
 * strings.
 */
package com.ixtato.pullstream.webrtc.data

enum class ActionCommandEventType {
    ACTION_CONTROL_VIDEO_AND_AUDIO,
    ACTION_CONTROL_VIDEO,
    ACTION_CONTROL_AUDIO,
}
