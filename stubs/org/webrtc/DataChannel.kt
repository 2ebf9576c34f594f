/*
 * Stand-in for org.webrtc.DataChannel (the native WebRTC library cannot load on a JVM): the members the app calls.
 * A channel hands what it sends to `out` ('M' a message, 'C' its close; the PeerConnection stand-in's link); what
 * the other end sends arrives through receive() at the registered observer.
 */
package org.webrtc

import java.nio.ByteBuffer

class DataChannel(private val label: String, private val id: Int, private val out: (Char, ByteArray) -> Boolean) {
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer?)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile private var observer: Observer? = null
    @Volatile private var state = State.OPEN

    fun label(): String = label
    fun id(): Int = id
    fun state(): State = state

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun unregisterObserver() {
        observer = null
    }

    /** Sends the buffer's remaining bytes; false when the channel is not open or the link is gone. */
    fun send(buffer: Buffer): Boolean {
        if (state != State.OPEN) return false
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.duplicate().get(bytes)
        return out('M', bytes)
    }

    fun close() {
        if (state == State.OPEN) out('C', ByteArray(0))
        closed()
    }

    internal fun receive(bytes: ByteArray) {
        observer?.onMessage(Buffer(ByteBuffer.wrap(bytes), false))
    }

    internal fun closed() {
        if (state == State.CLOSED) return
        state = State.CLOSED
        observer?.onStateChange()
    }
}
