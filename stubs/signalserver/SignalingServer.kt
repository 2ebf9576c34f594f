// Stand-in for the signalling server: a room relay on loopback (WebSocket, served by okhttp's mockwebserver).
//
// API:
//   SignalingServer().start(port = 0): SignalingServer   listens on 127.0.0.1 (0 = any free port)
//   url: String                                          "ws://127.0.0.1:PORT/"
//   received: List<String>                               every text a peer sent, in order
//   peers(room): List<Peer>                              signed-in peers of a room (id, room, identityType)
//   send(peerId, json): Boolean                          sends a raw text to a peer
//   leaveRoom(peerId, targetId), kickOut(peerId), notAvailable(peerId, reason), error(peerId, status, error)
//   dropAll()                                            breaks every open socket (each client sees a failure)
//   close()
// Wire: SignIn (name = room id) -> {"type":"Peers","myId":id} to the peer, {"type":"NewPeer","peerId":id} to the
// room; Offer/Answer/IceCandidates go to their targetId in the same room with senderId added; SignOut or a closed
// socket -> {"type":"LeaveRoom","targetId":id} to the room; Ping -> Pong.
package signalserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ServerSocketFactory
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class SignalingServer {
    class Peer(val id: String, val room: String, val identityType: String, internal val socket: WebSocket)

    private val server = MockWebServer()
    private val gson = Gson()
    private val allPeers = CopyOnWriteArrayList<Peer>()
    private var lastId = 0
    private val sockets = CopyOnWriteArrayList<Socket>()
    val received: MutableList<String> = CopyOnWriteArrayList()

    val url: String get() = "ws://127.0.0.1:${server.port}/"

    fun start(port: Int = 0): SignalingServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(PeerSocket())
        }
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket() = object : ServerSocket() {
                override fun accept(): Socket = super.accept().also { sockets += it }
            }
            override fun createServerSocket(port: Int) = error("unused")
            override fun createServerSocket(port: Int, backlog: Int) = error("unused")
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = error("unused")
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun close() = server.shutdown()

    fun peers(room: String): List<Peer> = allPeers.filter { it.room == room }

    fun send(peerId: String, json: String): Boolean =
        allPeers.firstOrNull { it.id == peerId }?.socket?.send(json) ?: false

    fun leaveRoom(peerId: String, targetId: String = peerId) = send(peerId, msg("LeaveRoom", "targetId" to targetId))

    fun kickOut(peerId: String) = send(peerId, msg("KickOut"))

    fun notAvailable(peerId: String, reason: String) = send(peerId, msg("NotAvailable", "reason" to reason))

    fun error(peerId: String, status: Int, error: String) = send(peerId, msg("Error", "status" to status, "error" to error))

    fun dropAll() = sockets.forEach { it.close() }

    private fun msg(type: String, vararg fields: Pair<String, Any>) = gson.toJson(mapOf("type" to type, *fields))

    private fun leave(peer: Peer) {
        if (!allPeers.remove(peer)) return
        peers(peer.room).forEach { it.socket.send(msg("LeaveRoom", "targetId" to peer.id)) }
    }

    /** One per connection: the peer it signs in as. */
    private inner class PeerSocket : WebSocketListener() {
        var peer: Peer? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            received += text
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            val me = peer
            when (json["type"]?.asString) {
                "SignIn" -> synchronized(this@SignalingServer) {
                    if (me != null) leave(me)
                    val room = json["name"]?.asString ?: ""
                    val others = peers(room)
                    val p = Peer((++lastId).toString(), room, json["identityType"]?.asString ?: "", webSocket)
                    peer = p
                    allPeers += p
                    webSocket.send(msg("Peers", "myId" to p.id))
                    others.forEach { it.socket.send(msg("NewPeer", "peerId" to p.id)) }
                }
                "Offer", "Answer", "IceCandidates" -> if (me != null) relay(me, json)
                "SignOut" -> if (me != null) synchronized(this@SignalingServer) { leave(me); peer = null }
                "Ping" -> webSocket.send(msg("Pong"))
            }
        }

        private fun relay(from: Peer, json: JsonObject) {
            val target = peers(from.room).firstOrNull { it.id == json["targetId"]?.asString } ?: return
            json.addProperty("senderId", from.id)
            target.socket.send(json.toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() = synchronized(this@SignalingServer) { peer?.let { leave(it) }; peer = null }
    }
}
