/*
 * Checks which TURN host startConnection picks by probing real servers on loopback: a coturn
 * process, a UDP socket that answers STUN binding requests 200 ms late, and a port where nothing
 * listens. Each property initializer runs once per test instance, so every test gets its own
 * ports, coturn process and answering thread, and tearDown stops the process and closes the
 * socket. probe() runs one connection and returns the chosen turnKey together with every event the
 * listener saw.
 */
package com.ixtato.pullstream.rtc

import com.android.cscast.infrastructure.util.TurnServerTester
import com.android.cscast.infrastructure.webrtc.ConnectionConfig
import com.ixtato.pullstream.container
import com.ixtato.pullstream.listener.FailCode
import com.ixtato.pullstream.waitFor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import streamevent.PullStreamEvent

/** The TURN probe of startConnection against Debian's coturn on loopback and a STUN answerer 200 ms away. */
@RunWith(RobolectricTestRunner::class)
class TurnRuleTest {
    /**
     * Binds a UDP socket to port 0, reads the port the system gave it, then closes it so another
     * process can bind that port.
     */
    private fun freePort() = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val turn = "turn:127.0.0.1:${freePort()}"
    /**
     * No process is started on this port, so any probe of it gets no answer.
     */
    private val dead = "turn:127.0.0.1:${freePort()}"
    /**
     * The port for coturn is taken back out of the turn URL; the process output is discarded, and
     * the server starts asynchronously, so it may not answer yet.
     */
    private val coturn = ProcessBuilder("turnserver", "-n", "--no-cli", "--no-tls", "--no-dtls", "--no-tcp", "-L", "127.0.0.1",
        "-p", turn.substringAfterLast(':'), "--log-file", "stdout").redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    private val slowSocket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val slow = "turn:127.0.0.1:${slowSocket.localPort}"

    init {
        // Daemon thread, so it never keeps the test JVM alive; it loops until receive throws,
        // which happens once tearDown closes the socket.
        thread(isDaemon = true) {
            val p = DatagramPacket(ByteArray(512), 512)
            while (runCatching { slowSocket.receive(p) }.isSuccess) {
                // Every answer arrives 200 ms after its request, so this host is always slower
                // than coturn.
                Thread.sleep(200)
                // binding success (0x0101), no attributes, the request's cookie and transaction id
                val reply = p.data.copyOf(20).also { it[0] = 1; it[1] = 1; it[2] = 0; it[3] = 0 }
                slowSocket.send(DatagramPacket(reply, 20, p.socketAddress))
            }
        }
    }

    @After
    fun tearDown() {
        coturn.destroy()
        slowSocket.close()
    }

    /**
     * The signalling URL uses a port just released by freePort, and no signalling server is
     * started for it.
     */
    private fun probe(host: List<String>, spare: List<String> = emptyList()): Pair<List<String>, List<PullStreamEvent>> {
        val config = ConnectionConfig("ws://127.0.0.1:${freePort()}/", "room-1", "", host, spare)
        val events = CopyOnWriteArrayList<PullStreamEvent>()
        val rtc = PullStreamRTCImpl(RuntimeEnvironment.getApplication(), config).apply { setEventListener { events += it } }
        rtc.startConnection(container())
        // The wait ends on either outcome, so a host list that yields no server returns its Failed
        // event instead of waiting for a turnKey.
        waitFor(what = "probe") { config.turnKey.isNotEmpty() || events.any { it is PullStreamEvent.Failed } }
        // dispose runs before the result is returned, so the connection never outlives the probe.
        rtc.dispose()
        return config.turnKey to events
    }

    @Test
    fun bestServerByRttWithTheHostCapThenHostAndSpare() {
        // This waits for the coturn process to answer before any probe, so the first assertion
        // does not depend on how fast the process starts.
        waitFor(what = "coturn") { TurnServerTester.testServer(turn).success }
        assertEquals(listOf(turn), probe(listOf(turn)).first)
        // the host answers after 150 ms: host and spare are probed again without the cap, the faster wins
        assertEquals(listOf(turn), probe(listOf(slow), listOf(turn)).first)
        // no spare: the slow host is taken without the cap
        assertEquals(listOf(slow), probe(listOf(slow)).first)
        // The dead host on its own must produce this exact INIT_ERROR event, found among the
        // collected events by equality.
        val failed = PullStreamEvent.Failed(FailCode.INIT_ERROR, "暂无可用TURN服务器")
        assertTrue(failed in probe(listOf(dead)).second)
    }
}
