/*
 * Keeps one OkHttp WebSocket to socketUrl and forwards its open, message, close and failure events
 * to an ISignalingForward. connect() starts the socket, and the listener callbacks keep isOpen and
 * the stored socket current. send() writes only while isOpen is true. A failure calls reconnect(),
 * which waits five seconds and calls connect() again for as long as failures continue, until
 * close() stops the loop and shuts down the HTTP client.
 */
package com.android.cscast.infrastructure.signal

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import timber.log.Timber

class SignalClient(
    private val socketUrl: String,
    private val signalingForward: ISignalingForward
) {
    /**
     * OkHttp may retry some connection problems itself; anything that still fails reaches
     * onFailure and the reconnect loop.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .build()


    /**
     * With a SupervisorJob, one failed coroutine does not cancel the scope; close() cancels it,
     * which also stops a reconnect still waiting in delay.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    private var webSocket: WebSocket? = null

    /**
     * Set before the reconnect coroutine launches and cleared just before it calls connect(), so a
     * second failure during the wait returns early instead of scheduling another attempt.
     */
    @Volatile
    private var isReconnecting: Boolean = false
    private var isOpen: Boolean = false
    /**
     * Only close() sets this and nothing resets it; once it is true, reconnect() returns at once.
     */
    private var isActiveClose: Boolean = false

    /**
     * Fixed pause in milliseconds: a failure at t=0 retries at about t=5s, and a second failure
     * retries about 5s after that, with no backoff and no attempt limit.
     */
    private val reconnectInterval = 5_000L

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
        // Set first so that a failure callback arriving during shutdown does not schedule a new
        // attempt.
        this.isActiveClose = true
        job.cancel()
        webSocket?.close(1000, "Normal closure")
        webSocket = null
        isOpen = false
        // Releases the client's dispatcher threads and pooled connections; isActiveClose stays
        // true, so this instance will not reconnect on its own afterward.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    fun connect() {
        // A call made while connected or while a retry is pending only logs an error and returns,
        // without opening another socket.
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
                Timber.tag("C_P_S").i("onOpen")
                val element = Thread.currentThread().stackTrace[2]
                Log.i(
                    "C_P_S",
                    "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):onOpen"
                )
                isOpen = true
                // onOpen may run before newWebSocket has returned; send() needs the socket now.
                this@SignalClient.webSocket = webSocket
                signalingForward.onOpen(webSocket)

            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                signalingForward.onMessage(text)

            }

            // A clean close from either side updates isOpen and is reported, but it does not
            // reconnect; only onFailure does.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                isOpen = false
                Timber.tag("C_P_S").i("onClosed, code: $code, reason: $reason")
                val element = Thread.currentThread().stackTrace[2]
                Log.i(
                    "C_P_S",
                    "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):onClosed, code: $code, reason: $reason"
                )
                signalingForward.onClose(code, reason)
            }

            // response may be null when the failure happened before any HTTP response arrived, and
            // it is passed on unchanged.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                isOpen = false
                Timber.tag("C_P_S").e("onFailure, Throwable: ${t.message}, reason: $response")
                val element = Thread.currentThread().stackTrace[2]
                Log.e(
                    "C_P_S",
                    "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):onFailure, Throwable: ${t.message}, reason: $response"
                )
                signalingForward.onError(response)
                // Runs after the error is reported, and returns at once if close() already ran or
                // a retry is pending.
                reconnect()

            }
        })
    }


    fun send(message: String) {
        // While the socket is closed, the message is logged and dropped, not queued for the next
        // connection.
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
