/*
 * Stand-in wire of the org.webrtc stand-in: one loopback TCP connection between a PeerConnection and the
 * cloud-phone stand-in (stubs/cloudphone). Frames are [kind byte][length int][payload]: 'D' data channel opened
 * (label), 'M' data-channel message, 'C' data channel closed, 'V' video frame (seq, sent-at ms, width, height),
 * 'P' ping / 'Q' pong (answered here; the pong gives the round-trip time).
 */
package org.webrtc

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class PeerLink(val socket: Socket, private val onFrame: (Char, ByteArray) -> Unit, private val onClosed: () -> Unit) {
    private val out = DataOutputStream(socket.getOutputStream())
    @Volatile var closed = false
        private set
    /** Last measured round-trip time in seconds, -1 before the first pong. */
    @Volatile var rtt = -1.0
        private set

    fun start(): PeerLink {
        thread(name = "peer-link-${socket.localPort}", isDaemon = true) {
            try {
                val input = DataInputStream(socket.getInputStream())
                while (true) {
                    val kind = input.readByte().toInt().toChar()
                    val payload = ByteArray(input.readInt()).also { input.readFully(it) }
                    when (kind) {
                        'P' -> send('Q', payload)
                        'Q' -> rtt = (System.nanoTime() - ByteBuffer.wrap(payload).long) / 1e9
                        else -> onFrame(kind, payload)
                    }
                }
            } catch (e: Exception) {
                // end of stream or a broken socket
            }
            if (!closed) { close(); onClosed() }
        }
        return this
    }

    fun ping() = send('P', ByteBuffer.allocate(8).putLong(System.nanoTime()).array())

    fun send(kind: Char, payload: ByteArray): Boolean = synchronized(out) {
        if (closed) return false
        try {
            out.writeByte(kind.code); out.writeInt(payload.size); out.write(payload); out.flush()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun close() {
        closed = true
        runCatching { socket.close() }
    }
}
