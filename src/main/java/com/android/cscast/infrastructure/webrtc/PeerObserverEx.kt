package com.android.cscast.infrastructure.webrtc

import com.android.cscast.infrastructure.util.SurfaceUtils
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

/**
 * Peer connection observer whose subclasses override only what they need. Its own part joins the picture: a remote
 * video track goes to the renderer, and the data channel the peer opened carries the touches.
 */
open class PeerObserverEx : PeerConnection.Observer {
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {}
    override fun onIceCandidate(candidate: IceCandidate?) {}
    override fun onIceCandidateError(event: IceCandidateErrorEvent?) {}
    override fun onRemoveTrack(receiver: RtpReceiver?) {}

    override fun onTrack(transceiver: RtpTransceiver?) {
        (transceiver?.receiver?.track() as? VideoTrack)?.let { SurfaceUtils.setTrack(it) }
    }

    override fun onDataChannel(dataChannel: DataChannel?) {
        dataChannel?.let { SurfaceUtils.setTouchChannel(it) }
    }
}
