/*
 * initialize has to run before createPeerConnection, because the connection is built from the
 * factory it makes; without it the connection stays null and every offer, candidate and track call
 * does nothing. After that the offer flow runs in a fixed order: set the remote offer, call
 * onRemoteSet, create the answer, set it as the local description, then send it. Outgoing messages
 * are Gson JSON sent through signalClient, and they are dropped while signalClient is null. close
 * drops the connection and disposes the factory, so initialize has to run again before the next
 * connection.
 */
package com.ixtato.pullstream.rtc

import android.content.Context
import com.android.cscast.infrastructure.signal.SignalPullClient
import com.android.cscast.infrastructure.signal.branch.SignalingMessage
import com.android.cscast.infrastructure.util.YLogger
import com.android.cscast.infrastructure.webrtc.ConnectionConfig
import com.google.gson.Gson
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The answering peer of a pull stream: its factory and connection, the remote offer answered to its sender through
 * the engine's signal client, ICE both ways, and the remote tracks switched on and off. onClose gets the closed
 * connection.
 */
class PullStreamRTCClient(
    private val context: Context,
    private val config: ConnectionConfig,
    private val onClose: (PeerConnection?) -> Unit
) {
    /** The engine's signalling socket; answers and candidates go out through it. */
    var signalClient: SignalPullClient? = null
    /**
     * Set by initialize; getEglBase throws until then.
     */
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private val gson = Gson()

    fun initialize() {
        eglBase = EglBase.create()
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    fun getEglBase(): EglBase = eglBase ?: error("initialize() must run first")

    fun createPeerConnection(observer: PeerConnection.Observer): PeerConnection? {
        // Blank entries are dropped and each remaining string becomes one ICE server. A list of
        // one blank string and one host gives one server; an empty list gives no servers.
        val servers = config.turnKey.filter { it.isNotBlank() }.map { PeerConnection.IceServer.builder(it).createIceServer() }
        // Replaces the field, so later offers, candidates and close all act on the newest
        // connection.
        peerConnection = factory?.createPeerConnection(PeerConnection.RTCConfiguration(servers), observer)
        return peerConnection
    }

    /** onRemoteSet runs once the offer is the remote description, before the answer is made. */
    fun handleRemoteOffer(senderId: String, sdp: String, onRemoteSet: () -> Unit) {
        // Without a connection the offer is ignored and no answer is sent.
        val pc = peerConnection ?: return
        pc.setRemoteDescription(object : SdpAdapter("setRemoteOffer") {
            override fun onSetSuccess() {
                onRemoteSet()
                pc.createAnswer(object : SdpAdapter("createAnswer") {
                    override fun onCreateSuccess(sdp: SessionDescription?) {
                        // A null description stops the flow, so no answer goes out.
                        sdp ?: return
                        // A failure here is only logged; the answer is still sent on the next
                        // line.
                        pc.setLocalDescription(SdpAdapter("setLocalAnswer"), sdp)
                        // Addressed back to the peer that sent the offer.
                        send(SignalingMessage.AnswerMessage(senderId, sdp.description))
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun setRemoteAnswer(sdp: String) {
        // Failures are only logged through SdpAdapter, and nothing is reported to callers.
        peerConnection?.setRemoteDescription(SdpAdapter("setRemoteAnswer"), SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun addIceCandidate(candidate: IceCandidate) {
        peerConnection?.addIceCandidate(candidate)
    }

    fun sendIceCandidate(candidate: IceCandidate, targetId: String) {
        // The whole IceCandidate object is serialized by Gson as the message payload.
        send(SignalingMessage.ICEMessage(targetId, gson.toJson(candidate)))
    }

    /**
     * Only video tracks are affected; audio keeps its current state.
     */
    fun setStreamActive(active: Boolean) = setTracksEnabled(MediaStreamTrack.VIDEO_TRACK_KIND, active)
    fun enableVideoAndAudio() = setTracksEnabled(null, true)
    fun disableVideoAndAudio() = setTracksEnabled(null, false)
    fun enableVideo() = setTracksEnabled(MediaStreamTrack.VIDEO_TRACK_KIND, true)
    fun disableVideo() = setTracksEnabled(MediaStreamTrack.VIDEO_TRACK_KIND, false)
    fun enableAudio() = setTracksEnabled(MediaStreamTrack.AUDIO_TRACK_KIND, true)
    fun disableAudio() = setTracksEnabled(MediaStreamTrack.AUDIO_TRACK_KIND, false)

    /** May run more than once; only the first call closes. */
    fun close() {
        // Clearing the field before close makes a second or re-entrant call return here.
        val pc = peerConnection ?: return
        peerConnection = null
        pc.close()
        // onClose gets the connection after it is closed, before the factory is disposed.
        onClose(pc)
        factory?.dispose()
        factory = null
    }

    /** kind null: every remote track. */
    private fun setTracksEnabled(kind: String?, enabled: Boolean) {
        // Receivers that have no track yet are skipped, so tracks added later keep their default
        // state.
        peerConnection?.transceivers?.mapNotNull { it.receiver.track() }
            ?.filter { kind == null || it.kind() == kind }
            ?.forEach { it.setEnabled(enabled) }
    }

    private fun send(message: SignalingMessage) {
        signalClient?.send(gson.toJson(message))
    }

    /**
     * Both callbacks default to no-ops, and failures are logged with the step name so they can be
     * told apart.
     */
    private open class SdpAdapter(private val step: String) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) = YLogger.e("$step failed: $error")
        override fun onSetFailure(error: String?) = YLogger.e("$step failed: $error")
    }
}
