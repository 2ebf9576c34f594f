/*
 * Bridges WebSocket callbacks to a stream of typed signaling messages. onOpen sends a sign-in
 * through the injected sendSignaling callback and, for the Cloud identity, starts a 30-second ping
 * loop. onMessage decodes each JSON text into a SignalingMessage. onClose and onError stop the
 * ping loop and publish a status or error message. Every result is emitted on signalingFlow from
 * coroutines in one IO scope, and setTurnKey should be called before onOpen so its keys reach the
 * sign-in.
 */
package com.android.cscast.infrastructure.signal.branch

import android.util.Log
import com.android.cscast.infrastructure.signal.ISignalingForward
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import timber.log.Timber

/**
 * type picks the sign-in identity (2 gives Android, any other value Cloud), and sendSignaling
 * carries every outgoing message, which here means the sign-in and the pings.
 */
class SignalingForwardImpl(
    private val roomId: String,
    private val type : Int,
    private val token : String = "",
    private val sendSignaling: (SignalingMessage) -> Unit):

    ISignalingForward {
    /**
     * Each callback launches its work here on the IO pool, and the SupervisorJob keeps one failing
     * child from cancelling the others or the scope. Because each callback launches separately,
     * emits from different callbacks may reach collectors out of call order.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Created with no replay and no buffer, so emit suspends until every current collector has
     * taken the value, and a message emitted while nothing collects signalingFlow is lost.
     */
    private val _incomingMessages = MutableSharedFlow<SignalingMessage>()
    val signalingFlow: SharedFlow<SignalingMessage> = _incomingMessages.asSharedFlow()

    private val gson = Gson()
    /**
     * Read by the sign-in coroutine at the moment it runs, and empty until setTurnKey is called.
     */
    private var turnKey : List<String> = listOf()

    /**
     * Held so that onClose, onError and a later onOpen can cancel the running ping loop.
     */
    private var pingJob: Job? = null

    // 心跳相关
    private fun loopPingServer() {
        // 发送 ping 消息; a new open replaces the loop of the one before.
        pingJob?.cancel()
        pingJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first ping goes out 30 s after onOpen and then
                // every 30 s, until the socket closes or fails.
                delay(30000L)
                sendSignaling(SignalingMessage.PingMessage())
                Timber.tag("C_P_S").i("ping signal server ...")
                val element = Thread.currentThread().stackTrace[2]
                Log.i("C_P_S", "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):ping signal server ...")


            }

        }
    }

    /**
     * Decodes in two passes: TypeMessage reads only the type field, then the same JSON is decoded
     * again into the class matching that type. Returns null for an absent or unmatched type, while
     * malformed JSON makes Gson throw, which onMessage catches.
     */
    private fun parseMessage(json: String): SignalingMessage? {
        //先获取type值
        val typeMessage = gson.fromJson(json, TypeMessage::class.java)
        // Types are matched against each SignalingType's toString(), so the JSON value must equal
        // that string exactly; for example, a value equal to SignalingType.Offer.toString() yields
        // an OfferMessage.
        when (typeMessage.type) {
            SignalingType.Peers.toString() -> {
                return gson.fromJson(json, SignalingMessage.PeersMessage::class.java)
            }
            SignalingType.NewPeer.toString() -> {
                return gson.fromJson(json, SignalingMessage.NewPeerMessage::class.java)
            }
            SignalingType.Offer.toString() -> {

                return gson.fromJson(json, SignalingMessage.OfferMessage::class.java)
            }
            SignalingType.Answer.toString() -> {
                return gson.fromJson(json, SignalingMessage.AnswerMessage::class.java)
            }
            SignalingType.IceCandidates.toString() -> {
                return gson.fromJson(json, SignalingMessage.ICEMessage::class.java)
            }
            SignalingType.SignOut.toString() -> {
                return gson.fromJson(json, SignalingMessage.SignOutMessage::class.java)
            }
            SignalingType.Break.toString() -> {
                return gson.fromJson(json, SignalingMessage.BreakMessage::class.java)
            }
            SignalingType.LeaveRoom.toString() -> {
                return gson.fromJson(json, SignalingMessage.LeaveRoomMessage::class.java)
            }
            SignalingType.KickOut.toString() -> {
                return gson.fromJson(json, SignalingMessage.KickOutMessage::class.java)
            }
            SignalingType.NotAvailable.toString() -> {
                return gson.fromJson(json, SignalingMessage.NotAvailableMessage::class.java)
            }
            SignalingType.Ping.toString() -> {
                return gson.fromJson(json, SignalingMessage.PingMessage::class.java)
            }
            SignalingType.RequestScreenshot.toString() -> {
                return gson.fromJson(json, SignalingMessage.RequestScreenshotMessage::class.java)
            }
            SignalingType.SwitchControl.toString() -> {
                return gson.fromJson(json, SignalingMessage.SwitchControlMessage::class.java)
            }
            //组控信令
            SignalingType.GroupRequestScreen.toString() -> {
                return gson.fromJson(json, SignalingMessage.GroupRequestScreenMessage::class.java)
            }
            // A group send-action type is decoded into SendActionMessage.
            SignalingType.GroupSendAction.toString() -> {
                return gson.fromJson(json, SignalingMessage.SendActionMessage::class.java)
            }
            SignalingType.Error.toString() -> {
                return gson.fromJson(json, SignalingMessage.ErrorMessage::class.java)
            }
            else -> {
                return null

            }

        }
    }

    /**
     * Stops the heartbeat and publishes WebSocketMessage(2); code and reason are not used.
     */
    override fun onClose(code: Int, reason: String?) {
        pingJob?.cancel()
        scope.launch {
            _incomingMessages.emit(SignalingMessage.WebSocketMessage(2))
        }
    }

    override fun onError(response: Response?) {
        pingJob?.cancel()
        scope.launch {
            // With a response the error has code 2 and carries the response's message, and with a
            // null response it has code 3.
            val errorMessage : SignalingMessage =
                response?.let { SignalingMessage.ErrorMessage(2, "Invalid message format: ${it.message}") }?:
                SignalingMessage.ErrorMessage(3, "连接已断开")
            _incomingMessages.emit(errorMessage)
        }
    }

    /**
     * Parsing runs in its own coroutine, so the socket's callback thread is not held, and a null
     * message does nothing.
     */
    override fun onMessage(message: String?) {
        scope.launch {
            try {
                message?.let {
                    val signalingMessage = parseMessage(it)
                    // Unknown types are only logged and never reach signalingFlow.
                    if (signalingMessage == null) {
                        val element = Thread.currentThread().stackTrace[2]
                        Log.e("YLogger", "Thread:[${Thread.currentThread().name}] -> ${element.methodName}(${element.fileName}:${element.lineNumber}):onMessage: parseMessage error, signalingMessage == null")

                    } else {
                        _incomingMessages.emit(signalingMessage)
                    }
                }

            } catch (e: Exception) {
                _incomingMessages.emit(SignalingMessage.ErrorMessage(1, "Invalid message format: ${e.message}"))
            }
        }
    }

    override fun onOpen(webSocket: WebSocket?) {
        // For example, type 2 signs in as Android with no ping loop, while type 1 or 0 signs in as
        // Cloud and starts the loop.
        val identityType = if (type == 2) IdentityType.Android else IdentityType.Cloud
        scope.launch {

            val signInMessage: SignalingMessage = SignalingMessage.SignInMessage(
                identityType =identityType,
                name = roomId,
                turn_key = turnKey,
                token = token,
                connector_type = ConnectorType.webrtc  // 固定是 webrtc 类型
            )
            // The sign-in is handed to sendSignaling before WebSocketMessage(1) is emitted, so
            // collectors see the open status only after the sign-in has gone out.
            sendSignaling(signInMessage)
            _incomingMessages.emit(SignalingMessage.WebSocketMessage(1))
        }
        // 仅 Cloud 身份开启 ping 心跳
        if (identityType == IdentityType.Cloud) loopPingServer()
    }

    /**
     * Replaces the keys used by the next sign-in; a sign-in that has already been sent is
     * unaffected.
     */
    fun setTurnKey(turnKey: List<String>) {
        this.turnKey = turnKey
    }

}
