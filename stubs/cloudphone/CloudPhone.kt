/*
 * Stand-in for a cloud phone. It joins the signalling stand-in's room as Cloud (plain OkHttp WebSocket), offers to
 * each new peer (the SDP's candidate line names its loopback TCP listener; the same candidate is also trickled),
 * and on the link the viewer's PeerConnection opens (org.webrtc.PeerLink) it opens the data channel, sends its
 * device info (ActionUpdateCloudStatus), its clipboard (CloudClipData) and video frames of its screen size at
 * 10 fps per clarity level. It prints and keeps every data-channel message and obeys ActionClarity (frame rate,
 * reported level), ActionTrack and ActionCommandEvent (frames stop/resume), ActionRequestCloudDeviceInfo
 * and ClipboardData.
 * Start: java -cp <test class path> cloudphone.CloudPhone <signalling ws url> <room id> [width height rotation]
 */
package cloudphone

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.PeerLink

class CloudPhone(
    private val signalUrl: String,
    val roomId: String,
    val width: Int = 1080,
    val height: Int = 2340,
    val rotation: Int = 0,
    val frameWidth: Int = if (rotation == 1) height else width,
    val frameHeight: Int = if (rotation == 1) width else height,
) {
    /** Every data-channel message received, as text, in order. */
    val received: MutableList<String> = CopyOnWriteArrayList()
    /** The ICE candidates the viewers sent. */
    val candidates: MutableList<String> = CopyOnWriteArrayList()
    @Volatile var clipboard = "text on the cloud phone"
    @Volatile var level = 3
    @Volatile var videoOn = true
    @Volatile var visible = true
    @Volatile var framesSent = 0
    @Volatile var myId = ""

    private val gson = Gson()
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    private val http = OkHttpClient()
    private val signedIn = CountDownLatch(1)
    private var ws: WebSocket? = null
    @Volatile private var link: PeerLink? = null
    @Volatile private var viewer: String? = null

    /** Connects to the signalling server and returns once the room has taken it in (at most 5 s). */
    fun start(): CloudPhone {
        thread(isDaemon = true, name = "cloud-phone-$roomId") { acceptLinks() }
        ws = http.newWebSocket(Request.Builder().url(signalUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                webSocket.send(json("type" to "SignIn", "identityType" to "Cloud", "name" to roomId,
                    "turn_key" to emptyList<String>(), "token" to "", "connector_type" to "webrtc"))
            }

            override fun onMessage(webSocket: WebSocket, text: String) = onSignal(text)
        })
        signedIn.await(5, TimeUnit.SECONDS)
        return this
    }

    /** Sends one data-channel message to the viewer; false when no viewer is linked. */
    fun send(type: String, data: String): Boolean =
        link?.send('M', json("type" to type, "data" to data).toByteArray()) ?: false

    fun close() {
        ws?.close(1000, null)
        link?.close()
        server.close()
        http.dispatcher.executorService.shutdown()
    }

    private fun onSignal(text: String) {
        val m = JsonParser.parseString(text).asJsonObject
        when (m["type"]?.asString) {
            "Peers" -> { myId = m["myId"].asString; signedIn.countDown() }
            "NewPeer" -> offer(m["peerId"].asString)
            "IceCandidates" -> candidates += m["ice"].asString
            "LeaveRoom" -> if (m["targetId"]?.asString == viewer) link?.close()
        }
        println("cloud-phone $roomId signal: $text")
    }

    private fun offer(peerId: String) {
        viewer = peerId
        val candidate = "candidate:1 1 tcp 2130706431 127.0.0.1 ${server.localPort} typ host"
        val sdp = listOf("v=0", "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "m=video 9 TCP/RTP/AVPF 96", "c=IN IP4 127.0.0.1", "a=mid:0", "a=$candidate",
            "m=application 9 TCP/DTLS/SCTP webrtc-datachannel", "a=mid:1").joinToString("\r\n", postfix = "\r\n")
        ws?.send(json("type" to "Offer", "targetId" to peerId, "sdp" to sdp))
        ws?.send(json("type" to "IceCandidates", "targetId" to peerId,
            "ice" to json("sdpMid" to "0", "sdpMLineIndex" to 0, "sdp" to candidate)))
    }

    private fun acceptLinks() {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: return
            link?.close()
            val l = PeerLink(socket, { kind, payload -> if (kind == 'M') onMessage(String(payload)) }) {
                println("cloud-phone $roomId: link closed")
            }
            link = l
            l.start()
            l.send('D', "data".toByteArray())
            sendDeviceInfo()
            send("CloudClipData", clipboard)
            thread(isDaemon = true, name = "cloud-phone-frames") { sendFrames(l) }
        }
    }

    private fun sendFrames(l: PeerLink) {
        var seq = 0
        while (!l.closed) {
            if (videoOn && visible) {
                val frame = ByteBuffer.allocate(20).putInt(seq++).putLong(System.currentTimeMillis())
                    .putInt(frameWidth).putInt(frameHeight)
                if (l.send('V', frame.array())) framesSent++
            }
            Thread.sleep(100L / level.coerceIn(1, 4))
        }
    }

    private fun sendDeviceInfo() = send("ActionUpdateCloudStatus", json("rotation" to rotation, "screenWidth" to width,
        "screenHeight" to height, "gestureMode" to 0, "level" to level, "isClarity" to true))

    private fun onMessage(text: String) {
        received += text
        println("cloud-phone $roomId got: $text")
        val m = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val data = m["data"]?.takeUnless { it.isJsonNull }?.asString ?: ""
        fun obj(): JsonObject = JsonParser.parseString(data).asJsonObject
        when (m["type"]?.asString) {
            "ActionClarity" -> { level = obj()["level"].asInt; sendDeviceInfo() }
            "ActionTrack" -> visible = obj()["visible"].asBoolean
            "ActionCommandEvent" -> obj().let { if (it["action"].asString != "ACTION_CONTROL_AUDIO") videoOn = it["value"].asString == "ENABLE" }
            "ActionRequestCloudDeviceInfo" -> sendDeviceInfo()
            "ClipboardData" -> clipboard = data
        }
    }

    private fun json(vararg fields: Pair<String, Any>) = gson.toJson(mapOf(*fields))

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val phone = CloudPhone(args[0], args[1], args.getOrNull(2)?.toInt() ?: 1080, args.getOrNull(3)?.toInt() ?: 2340,
                args.getOrNull(4)?.toInt() ?: 0).start()
            println("cloud-phone ${phone.roomId} signed in as ${phone.myId}")
            Thread.currentThread().join()
        }
    }
}
