package com.android.cscast.infrastructure.signal

import okhttp3.Response
import okhttp3.WebSocket

/**
 * Receives events from SignalClient and SignalPullClient; onError may get a null response.
 */
interface ISignalingForward {
    fun onOpen(data: WebSocket?)
    fun onMessage(message: String?)
    fun onClose(code: Int, reason: String?)
    fun onError(response: Response?)
}
