/*
 * Stand-in for org.webrtc.DataChannel (the native WebRTC library cannot load on a JVM): the members the
 * app calls. Each channel is one end of a pair; what one end sends reaches the other end's observer.
 */
package org.webrtc

import java.nio.ByteBuffer

class DataChannel(private val label: String, private val id: Int) {
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile private var observer: Observer? = null
    @Volatile private var state = State.CONNECTING
    @Volatile private var other: DataChannel? = null

    fun label(): String = label
    fun id(): Int = id
    fun state(): State = state

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun unregisterObserver() {
        observer = null
    }

    /** Delivers a copy of the bytes to the other end; false when the channel is not open. */
    fun send(buffer: Buffer): Boolean {
        val to = other ?: return false
        if (state != State.OPEN) return false
        val copy = ByteBuffer.allocate(buffer.data.remaining()).put(buffer.data.duplicate())
        copy.flip()
        to.observer?.onMessage(Buffer(copy, buffer.binary))
        return true
    }

    fun close() {
        val to = other
        setState(State.CLOSED)
        other = null
        if (to != null && to.state != State.CLOSED) to.close()
    }

    fun dispose() = close()

    private fun setState(s: State) {
        state = s
        observer?.onStateChange()
    }

    companion object {
        /** Opens a connected pair of channel ends with one label and id. */
        fun pair(label: String, id: Int): Pair<DataChannel, DataChannel> {
            val a = DataChannel(label, id)
            val b = DataChannel(label, id)
            a.other = b
            b.other = a
            a.setState(State.OPEN)
            b.setState(State.OPEN)
            return a to b
        }
    }
}
