package com.android.cscast.infrastructure.util

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Probes TURN/STUN servers with a STUN binding request (RFC 5389) over UDP and times the answer. A server URL is
 * "turn:host:port" (also stun:, turns:, a "?transport=" suffix, or plain "host:port"; the port defaults to 3478).
 */
object TurnServerTester {
    data class TurnTestResult(val urls: String, val rtt: Long, val success: Boolean, val error: String? = null)

    /** best: the answering server with the lowest round-trip time (ms), null when none answered. */
    data class TurnTestResults(val best: TurnTestResult?, val all: List<TurnTestResult>)

    private const val MAGIC_COOKIE = 0x2112A442
    private const val TIMEOUT_MS = 2000
    private val random = SecureRandom()

    suspend fun testMultipleServersAsync(context: Context, urls: List<String>): TurnTestResults = coroutineScope {
        val all = urls.map { async(Dispatchers.IO) { testServer(it) } }.awaitAll()
        TurnTestResults(all.filter { it.success }.minByOrNull { it.rtt }, all)
    }

    fun testServer(url: String): TurnTestResult {
        return try {
            val hostPort = url.replace(Regex("^(turns?|stuns?):"), "").substringBefore('?').substringAfter('@')
            val port = hostPort.substringAfterLast(':', "3478").toIntOrNull() ?: 3478
            val host = if (hostPort.contains(':')) hostPort.substringBeforeLast(':') else hostPort
            val transactionId = ByteArray(12).also { random.nextBytes(it) }
            val request = ByteBuffer.allocate(20).putShort(0x0001).putShort(0).putInt(MAGIC_COOKIE).put(transactionId).array()
            DatagramSocket().use { socket ->
                socket.soTimeout = TIMEOUT_MS
                socket.connect(InetSocketAddress(host, port))
                val start = System.nanoTime()
                socket.send(DatagramPacket(request, request.size))
                val reply = DatagramPacket(ByteArray(1024), 1024)
                do {
                    socket.receive(reply)
                    val b = ByteBuffer.wrap(reply.data, 0, reply.length)
                    // a binding success response (0x0101) carrying our transaction id
                    val answered = reply.length >= 20 && b.getShort(0).toInt() == 0x0101 &&
                        b.getInt(4) == MAGIC_COOKIE && transactionId.contentEquals(reply.data.copyOfRange(8, 20))
                } while (!answered)
                TurnTestResult(url, (System.nanoTime() - start) / 1_000_000, true)
            }
        } catch (e: Exception) {
            TurnTestResult(url, -1, false, e.toString())
        }
    }
}
