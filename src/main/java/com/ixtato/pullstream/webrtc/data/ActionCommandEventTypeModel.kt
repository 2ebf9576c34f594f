package com.ixtato.pullstream.webrtc.data

/**
 * Gson target for an ActionCommandEvent: action and value hold the enum names as sent.
 */
data class ActionCommandEventTypeModel(
    val action: String?,
    val value: String?,
)
