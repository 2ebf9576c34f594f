/*
 * Runs SignalPullClient and SignalClient against a local SignalingServer, with each client's
 * forwarder collecting parsed signalling messages into events, which the tests poll through until
 * and event. It checks sign-in identity, server-driven messages, closing, the general client's
 * reconnect and ping behaviour, the pull client's lack of reconnect, and how bad input is parsed.
 */
package com.android.cscast.infrastructure.signal

import com.android.cscast.infrastructure.signal.branch.NotAvailableReason
import com.android.cscast.infrastructure.signal.branch.SignalingForwardImpl
import com.android.cscast.infrastructure.signal.branch.SignalingMessage
import com.android.cscast.infrastructure.signal.branch.SignalingMessage.ErrorMessage
import com.android.cscast.infrastructure.signal.branch.SignalingMessage.WebSocketMessage
import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import signalserver.SignalingServer

// Robolectric only because the clients log through android.util.Log.
@RunWith(RobolectricTestRunner::class)
class SignalClientTest {
    private val server = SignalingServer().start()
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Collectors add from IO threads while the test thread reads, so a copy-on-write list is used.
     */
    private val events = CopyOnWriteArrayList<SignalingMessage>()
    private val closers = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        // Clients are closed before the scope and the server so they do not react to the server
        // going away.
        closers.forEach { it() }
        scope.cancel()
        server.close()
    }

    /**
     * Builds a forwarder for room1 whose outgoing messages are JSON-encoded and passed to send;
     * the collector starts UNDISPATCHED so it subscribes before this returns and misses no early
     * event.
     */
    private fun forward(type: Int, send: (String) -> Unit) =
        SignalingForwardImpl("room1", type, "tk") { send(Gson().toJson(it)) }.also { f ->
            scope.launch(start = CoroutineStart.UNDISPATCHED) { f.signalingFlow.collect { events += it } }
        }

    private fun pullClient(): SignalPullClient {
        lateinit var client: SignalPullClient
        // lateinit lets the forwarder's send lambda reach the client built around it; type 2 is
        // the pull side.
        client = SignalPullClient(server.url, forward(2) { client.send(it) })
        closers += client::close
        return client
    }

    /**
     * Polls every 20 ms for a non-null value until ms elapse, then fails and prints the collected
     * events.
     */
    private fun <T : Any> until(ms: Long = 10_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) value()?.let { return it } ?: Thread.sleep(20)
        throw AssertionError("timed out; events: ${events.map { Gson().toJson(it) }}")
    }

    private inline fun <reified T : SignalingMessage> event(crossinline ok: (T) -> Boolean = { true }) =
        until { events.filterIsInstance<T>().firstOrNull { ok(it) } }

    /**
     * Counts the SignIn messages the server has received.
     */
    private fun signIns() = server.received.count { "\"SignIn\"" in it }

    @Test
    fun pullClientSignsInAsAndroidParsesTheServerAndClosesCleanly() {
        val client = pullClient()
        // Sent before connect, so the server must later see only SignIn.
        client.send("""{"type":"Ping"}""") // not open yet: dropped, not queued
        client.connect()
        event<WebSocketMessage> { it.status == 1 }
        val myId = event<SignalingMessage.PeersMessage>().myId
        val peer = server.peers("room1").single()
        // Type 2 signs in as Android, while type 0 in the next test signs in as Cloud.
        assertEquals(myId to "Android", peer.id to peer.identityType)
        assertEquals(listOf("SignIn"), server.received.map { Gson().fromJson(it, Map::class.java)["type"] })

        server.notAvailable(myId, "RoomUpperLimit")
        assertEquals(NotAvailableReason.RoomUpperLimit, event<SignalingMessage.NotAvailableMessage>().reason)
        client.close()
        event<WebSocketMessage> { it.status == 2 }
        // takeIf turns false into null, so until keeps polling until the peer is gone.
        until { server.peers("room1").isEmpty().takeIf { it } }
    }

    @Test
    fun signalClientReconnectsAfterAFailureUntilClosedAndPingsOnlyOnItsOpenSocket() {
        lateinit var client: SignalClient
        client = SignalClient(server.url, forward(0) { client.send(it) })
        closers += client::close
        client.connect()
        val first = until { server.peers("room1").singleOrNull() }
        assertEquals("Cloud", first.identityType)

        server.dropAll()
        // A peer with a new id after this error shows that the client signed in again.
        event<ErrorMessage> { it.status == 3 }
        until { server.peers("room1").singleOrNull()?.takeIf { it.id != first.id } }
        // the reconnected client pings once every 30 s: the first socket's loop ended with it
        Thread.sleep(31_000)
        fun pings() = server.received.count { "\"Ping\"" in it }
        until { pings().takeIf { it > 0 } }
        assertEquals(1, pings())
        server.dropAll()
        // The second drop produces the second ErrorMessage.
        until { events.filterIsInstance<ErrorMessage>().size.takeIf { it == 2 } }
        client.close() // while the next attempt waits
        Thread.sleep(6_000)
        // No SignIn came during six seconds after close: the two counted are the first connect and
        // the one reconnect.
        assertEquals(2, signIns())
    }

    @Test
    fun pullClientDoesNotReconnect() {
        pullClient().connect()
        until { server.peers("room1").singleOrNull() }
        server.dropAll()
        event<ErrorMessage> { it.status == 3 }
        // After the same wait only the first SignIn exists, so the pull client did not retry.
        Thread.sleep(6_000)
        assertEquals(1, signIns())
    }

    @Test
    fun parserSkipsUnknownOrMissingTypesAndReportsMalformedJson() {
        pullClient().connect()
        val myId = event<SignalingMessage.PeersMessage>().myId
        // Unknown type, missing type, non-JSON and a known type: only the malformed text should
        // yield an ErrorMessage, and only the last a SendActionMessage.
        listOf("""{"type":"Nope"}""", """{"sdp":"x"}""", "not json", """{"type":"GroupSendAction"}""")
            .forEach { server.send(myId, it) }
        event<ErrorMessage> { it.status == 1 }
        event<SignalingMessage.SendActionMessage>()
        // Leaves time for any late events before they are counted.
        Thread.sleep(300)
        assertEquals(4, events.size) // open, Peers, ErrorMessage 1, SendActionMessage
    }
}
