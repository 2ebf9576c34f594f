/*
 * Opens one OkHttp WebSocket to socketUrl with a ten-second connect timeout and forwards its open,
 * message, close and failure events to an ISignalingForward. On open, the listener sets isOpen and
 * stores the socket; on close or failure, it clears both after reporting the event. No callback
 * schedules another attempt, so the owner must call connect() again to resume. close() marks the
 * client as actively closed, cancels the scope and shuts down the HTTP client.
 */
package com.android.cscast.infrastructure.signal

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import timber.log.Timber

class SignalPullClient(
    private val socketUrl: String,
    private val signalingForward: ISignalingForward
) {
    /**
     * A connection that is not established within 10 seconds fails and is reported through
     * onFailure.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true).connectTimeout(10, TimeUnit.SECONDS)
        .build()


    /**
     * With a SupervisorJob, one failed coroutine does not cancel the scope; close() cancels it,
     * which also stops a delayed attempt.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    private var webSocket: WebSocket? = null

    /**
     * Guards connect() and reconnect() so that a second attempt is not started while one is
     * waiting.
     */
    @Volatile
    private var isReconnecting: Boolean = false
    private var isOpen: Boolean = false
    /**
     * Only close() sets this and nothing resets it; once it is true, reconnect() returns at once.
     */
    private var isActiveClose: Boolean = false

    /**
     * Pause in milliseconds: an attempt launched at t=0 calls connect() at about t=5s.
     */
    private val reconnectInterval = 5_000L

    /**
     * Launches one delayed attempt on the IO scope: it drops the socket, waits reconnectInterval,
     * then calls connect().
     */
    private fun reconnect() {
        if (isActiveClose || isReconnecting) return
        isReconnecting = true

        // Drop the current socket, wait, then try a fresh connection
        scope.launch {
            Timber.tag("C_P_S").i("Attempting to reconnect...")
            val element = Thread.currentThread().stackTrace[2]
            Log.i(
                "C_P_S",
                "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):Attempting to reconnect..."
            )
            webSocket?.close(1000, "Reconnecting")
            webSocket = null
            delay(reconnectInterval)
            // Cleared before connect() because connect() refuses to run while isReconnecting is
            // true.
            isReconnecting = false
            connect()

        }
    }

    fun close() {
        Timber.tag("C_P_S").i("Closing WebSocket connection")
        val element = Thread.currentThread().stackTrace[2]
        Log.i(
            "C_P_S",
            "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):Closing WebSocket connection"
        )
        // Set first so that no delayed attempt can start once shutdown begins.
        this.isActiveClose = true
        job.cancel()
        webSocket?.close(1000, "Normal closure")

        isOpen = false
        // Releases the client's dispatcher threads and pooled connections.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    fun connect() {
        // A call made while connected or while an attempt is pending only logs an error and
        // returns.
        if (isOpen || isReconnecting) {
            Timber.tag("C_P_S").e("connect() called but WebSocket is already open or reconnecting.")
            val element = Thread.currentThread().stackTrace[2]
            Log.e(
                "C_P_S",
                "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):connect() called but WebSocket is already open or reconnecting."
            )
            return
        }
        Timber.tag("C_P_S").i("Initiating WebSocket connection to $socketUrl")
        val element = Thread.currentThread().stackTrace[2]
        Log.i(
            "C_P_S",
            "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):Initiating WebSocket connection to $socketUrl"
        )

        val request = Request.Builder().url(socketUrl).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Timber.tag("C_P_S").i("onOpen===> ${System.currentTimeMillis()}")
                val element = Thread.currentThread().stackTrace[2]
                Log.i(
                    "C_P_S",
                    "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):onOpen===> ${System.currentTimeMillis()}"
                )
                isOpen = true
                // onOpen may run before newWebSocket has returned; send() needs the socket now.
                this@SignalPullClient.webSocket = webSocket
                signalingForward.onOpen(webSocket)

            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                signalingForward.onMessage(text)

            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                isOpen = false
                Timber.tag("C_P_S").i("onClosed, code: $code, reason: $reason")
                val element = Thread.currentThread().stackTrace[2]
                Log.i(
                    "C_P_S",
                    "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):onClosed, code: $code, reason: $reason"
                )
                signalingForward.onClose(code, reason)
                // Cleared after onClose; with isOpen already false, a later connect() passes its
                // guard and opens a new socket.
                this@SignalPullClient.webSocket = null
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                isOpen = false
                Timber.tag("C_P_S").e("onFailure, Throwable: ${t.message}, reason: $response")
                val element = Thread.currentThread().stackTrace[2]
                Log.e(
                    "C_P_S",
                    "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):onFailure, Throwable: ${t.message}, reason: $response"
                )
                signalingForward.onError(response)
                // The failed socket is dropped without a retry, so a new connection needs another
                // connect() call.
                this@SignalPullClient.webSocket = null
            }
        })
    }


    fun send(message: String) {
        // While the socket is closed, the message is logged and dropped, not queued.
        if (isOpen) {
            webSocket?.send(message)
        } else {
            Timber.tag("C_P_S").e("send error: socket is close")
            val element = Thread.currentThread().stackTrace[2]
            Log.e(
                "C_P_S",
                "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):send error: socket is close"
            )
        }
    }

    companion object {
        const val TAG = "SignalingClient"
    }
}
