/*
 * Wraps an IME input value so that sendImeiMode serializes it under the key "action".
 */
package com.ixtato.pullstream.webrtc.data

data class ImeStatusData(
    val action: ActionImeInputValue,
)
