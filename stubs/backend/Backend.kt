/*
 * Stand-in for the app's HTTP backend: an HTTP server on loopback (okhttp3 MockWebServer with a Dispatcher) over
 * in-memory devices, groups, packages and files. The app reaches it through com.hb.common.net.Api, whose base
 * URL is the system property "cloud_phone.backend_url" (default http://127.0.0.1:8090/).
 *
 * Expiry stays in force: a device's remainingDuration (seconds) is worked out from its paid-until time and the
 * clock at each answer; a new device has none until pay(code, seconds) is called (by tests only).
 *
 * Every answer is HTTP 200 with the envelope {"code": 0, "msg": "ok", "data": ...}; a refusal has code != 0 and
 * its reason in msg; null fields are sent as null. Requests are POST with a JSON body unless said.
 *   device/page        {pageNum, pageSize, search?, code?, spuId?, categoryId?, groupId?, authType?, sort?}
 *                      -> {data: [device], total}. search matches id, code, name or nickName, code only the
 *                      device with that code; sort is one of
 *                      SORT_*, none = order of creation; authType is accepted, every operation lists the same.
 *   goods/spu          {type} -> [{id, name, goodsCategoryList: [{id, name}] or null}] (the packages and their systems)
 *   device/restart     {codes} -> {list: [{deviceId, success}]}; a device that is unknown, frozen or expired fails,
 *   device/reset       {codes}    the others show deviceRunningStatus 1 (restart) / 2 (reset) for BUSY_MILLIS.
 *   file/upload?fileName=NAME  body: the file's bytes -> {fileName, md5, size}
 *   device/uploadFile  {codes, fileName, md5, isApk, path?} -> a message; refused for an unknown md5 or an
 *                      unknown or expired device. Each device keeps what it received (Device.files; Device.apps when isApk).
 *   group/list         {} -> [{id, name}] (the device groups)
 *   device/connectConfig {code} -> {signalServerUrl, roomId, token, hostTurn}: the room is the device's code, the
 *                      server and TURN hosts are this backend's settings, the token is new each time; refused for an
 *                      unknown or expired device.
 *   device/shake       {codes} -> a message; each device counts its shakes (Device.shakes), expired ones refuse.
 * Device (authType "0": the user's own, "1"/"2": in an authorization): {id, code, name, nickName, groupId, groupName, spuId, spuImsg, categoryId, authType, freezeStatus,
 *          remainingDuration, deviceRunningStatus}.
 * New endpoints go into `routes` below, beside these.
 */
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID

class Backend {

    class Device(val id: String, val code: String, var name: String) {
        var nickName: String? = null
        var groupId: String? = null
        var spuId: String? = null
        var categoryId: String? = null
        var authType: String? = "0"
        var freezeStatus: String = "0"
        var paidUntil = 0L
        var busyStatus = 0
        var busyUntil = 0L
        val files = mutableListOf<String>()
        val apps = mutableListOf<String>()
        var shakes = 0
    }

    class Category(val id: String, val name: String)
    class Package(val id: String, val name: String, val goodsCategoryList: List<Category>?)
    class Group(val id: String, val name: String)
    class StoredFile(val fileName: String, val md5: String, val bytes: ByteArray)

    companion object {
        const val SORT_NAME = "name"
        const val SORT_NEWEST = "create_desc"
        const val SORT_EXPIRING = "remaining_asc"
        const val BUSY_MILLIS = 10_000L
    }

    val devices = mutableListOf<Device>()
    val groups = mutableListOf<Group>()
    val packages = mutableListOf<Package>()
    val files = mutableMapOf<String, StoredFile>()
    /** What device/connectConfig hands out: the signalling server's URL and the TURN hosts. */
    var signalServerUrl = ""
    var turnHosts = listOf<String>()

    private val gson = GsonBuilder().serializeNulls().create()
    private val server = MockWebServer()
    private val routes = mutableMapOf<String, (RecordedRequest, JsonObject) -> Any?>()

    /** Starts on 127.0.0.1 (port 0: any free port); returns the base URL to give the app. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    @Synchronized
    fun addDevice(code: String, name: String, spuId: String? = null, categoryId: String? = null): Device =
        Device((devices.size + 1).toString(), code, name).also {
            it.spuId = spuId
            it.categoryId = categoryId
            devices.add(it)
        }

    @Synchronized
    fun addPackage(id: String, name: String, vararg categories: Pair<String, String>) {
        packages.add(Package(id, name, categories.map { Category(it.first, it.second) }))
    }

    @Synchronized
    fun addGroup(id: String, name: String) {
        groups.add(Group(id, name))
    }

    /** Pays `seconds` more for a device: from its paid-until time, or from now if that has passed. */
    @Synchronized
    fun pay(code: String, seconds: Long) {
        val device = device(code) ?: error("no device $code")
        device.paidUntil = maxOf(device.paidUntil, now()) + seconds * 1000
    }

    @Synchronized
    fun device(code: String): Device? = devices.firstOrNull { it.code == code }

    fun remainingSeconds(device: Device): Long = maxOf(0L, (device.paidUntil - now()) / 1000)

    private fun now() = System.currentTimeMillis()

    init {
        routes["/device/page"] = { _, body -> page(body) }
        routes["/goods/spu"] = { _, _ -> packages }
        routes["/device/restart"] = { _, body -> restartOrReset(body, 1) }
        routes["/device/reset"] = { _, body -> restartOrReset(body, 2) }
        routes["/file/upload"] = { request, _ -> upload(request) }
        routes["/device/uploadFile"] = { _, body -> uploadToDevices(body) }
        routes["/group/list"] = { _, _ -> groups }
        routes["/device/connectConfig"] = { _, body -> connectConfig(body) }
        routes["/device/shake"] = { _, body -> shake(body) }
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val route = routes[request.requestUrl?.encodedPath]
            ?: return MockResponse().setResponseCode(404)
        val body = if (request.getHeader("Content-Type")?.startsWith("application/json") == true) {
            JsonParser.parseString(request.body.readUtf8()).asJsonObject
        } else {
            JsonObject()
        }
        val envelope = try {
            mapOf("code" to 0, "msg" to "ok", "data" to route(request, body))
        } catch (e: Refusal) {
            mapOf("code" to 1, "msg" to e.message)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(envelope))
    }

    private class Refusal(message: String) : Exception(message)

    private fun JsonObject.string(name: String): String? =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.takeUnless { it.isEmpty() }

    private fun JsonObject.codes(): List<String> = getAsJsonArray("codes")?.map { it.asString } ?: emptyList()

    private fun toJson(d: Device): Map<String, Any?> = mapOf(
        "id" to d.id, "code" to d.code, "name" to d.name, "nickName" to d.nickName,
        "groupId" to d.groupId, "groupName" to groups.firstOrNull { it.id == d.groupId }?.name,
        "spuId" to d.spuId, "spuImsg" to null, "categoryId" to d.categoryId,
        "authType" to d.authType, "freezeStatus" to d.freezeStatus,
        "remainingDuration" to remainingSeconds(d),
        "deviceRunningStatus" to if (now() < d.busyUntil) d.busyStatus else 0
    )

    private fun page(body: JsonObject): Map<String, Any> {
        val search = body.string("search")
        val spuId = body.string("spuId")
        val categoryId = body.string("categoryId")
        val groupId = body.string("groupId")
        val code = body.string("code")
        var list = devices.filter { d ->
            (search == null || listOfNotNull(d.id, d.code, d.name, d.nickName).any { it.contains(search, true) }) &&
                (spuId == null || d.spuId == spuId) &&
                (categoryId == null || d.categoryId == categoryId) &&
                (groupId == null || d.groupId == groupId) && (code == null || d.code == code)
        }
        list = when (body.string("sort")) {
            SORT_NAME -> list.sortedBy { it.nickName ?: it.name }
            SORT_NEWEST -> list.reversed()
            SORT_EXPIRING -> list.sortedBy { it.paidUntil }
            else -> list
        }
        val pageNum = body.get("pageNum")?.asInt ?: 1
        val pageSize = body.get("pageSize")?.asInt ?: 10
        val rows = list.drop((pageNum - 1) * pageSize).take(pageSize)
        return mapOf("data" to rows.map { toJson(it) }, "total" to list.size)
    }

    private fun restartOrReset(body: JsonObject, status: Int): Map<String, Any> {
        val results = body.codes().map { code ->
            val d = device(code)
            val ok = d != null && d.freezeStatus != "1" && remainingSeconds(d) > 0
            if (ok) {
                d!!.busyStatus = status
                d.busyUntil = now() + BUSY_MILLIS
            }
            mapOf("deviceId" to code, "success" to ok)
        }
        return mapOf("list" to results)
    }

    private fun upload(request: RecordedRequest): Map<String, Any> {
        val fileName = request.requestUrl?.queryParameter("fileName") ?: throw Refusal("no file name")
        val bytes = request.body.readByteArray()
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        files[md5] = StoredFile(fileName, md5, bytes)
        return mapOf("fileName" to fileName, "md5" to md5, "size" to bytes.size)
    }

    private fun uploadToDevices(body: JsonObject): String {
        val file = files[body.string("md5")] ?: throw Refusal("file not found")
        val targets = body.codes().map { code ->
            val d = device(code) ?: throw Refusal("no device $code")
            if (remainingSeconds(d) <= 0) throw Refusal("device $code expired")
            d
        }
        if (targets.isEmpty()) throw Refusal("no device")
        val name = body.string("fileName") ?: file.fileName
        targets.forEach { if (body.get("isApk")?.asBoolean == true) it.apps.add(name) else it.files.add(name) }
        return "${targets.size} devices"
    }

    private fun usable(code: String?): Device {
        val d = device(code ?: "") ?: throw Refusal("no device $code")
        if (remainingSeconds(d) <= 0) throw Refusal("device $code expired")
        return d
    }

    private fun connectConfig(body: JsonObject): Map<String, Any> {
        val d = usable(body.string("code"))
        return mapOf(
            "signalServerUrl" to signalServerUrl, "roomId" to d.code,
            "token" to UUID.randomUUID().toString(), "hostTurn" to turnHosts
        )
    }

    private fun shake(body: JsonObject): String {
        val targets = body.codes().map { usable(it) }
        targets.forEach { it.shakes++ }
        return "${targets.size} devices"
    }
}
