/*
 * Key payload: the build test sends HOME's code, action 0 and empty text as an ActionInput.
 */
package com.ixtato.pullstream.webrtc.data

data class KeyEventData(
    val keyCode: Int,
    val action: Int,
    val text: String,
)
