/*
 * Stand-in for the EvroTec ingest server, which is not part of this project. It keeps devices,
 * configs, statuses, trip items and clip bytes in memory and serves the endpoints that ApiClient
 * calls, on the JDK's built-in HTTP server with org.json. The owner's side is typed on its
 * console (or passed to command()): code, live <ingest-url> [front|back], unlive,
 * upload <clip-id>, revoke, list.
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubserver.StubServerKt -Dexec.classpathScope=compile [-Dstubserver.port=8080]
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import org.json.JSONObject

class StubServer(port: Int = 0) {

    class Device(val id: String, val token: String, var name: String) {
        var revoked = false
        var config = JSONObject()
        var configVersion = 0
        var status = JSONObject()
        var lastHeartbeatMs: Long? = null
        var live: JSONObject? = null
        var uploadClipId: String? = null
        val items = mutableListOf<Pair<String, JSONObject>>()
        val clips = mutableMapOf<String, ByteArray>()
    }

    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val devices = mutableListOf<Device>()
    var pendingCode = newCode()
        private set

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, JSONObject().put("error", it.toString())) } }
    }

    fun start(): StubServer = apply { http.start(); println("Stub server at $baseUrl, pairing code $pendingCode") }

    fun stop() = http.stop(0)

    private fun newCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..6).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun handle(ex: HttpExchange) = synchronized(this) {
        val path = ex.requestURI.path
        val raw = ex.requestBody.readBytes()
        if (ex.requestMethod == "POST" && path == "/v1/pair") return pair(ex, json(raw))
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = devices.firstOrNull { it.token == bearer && !it.revoked }
            ?: return reply(ex, 401, JSONObject().put("error", "unauthorized"))
        val content = Regex("^/v1/ingest/clips/([^/]+)/content$").find(path)
        when {
            ex.requestMethod == "GET" && path == "/v1/device/me" -> reply(ex, 200, me(device))
            ex.requestMethod == "PUT" && path == "/v1/device/config" -> {
                device.config = json(raw)
                device.configVersion++
                reply(ex, 200, JSONObject().put("config", device.config).put("config_version", device.configVersion))
            }
            ex.requestMethod == "PATCH" && path == "/v1/device" -> {
                json(raw).optString("name").takeIf { it.isNotBlank() }?.let { device.name = it }
                reply(ex, 200, me(device))
            }
            ex.requestMethod == "POST" && path == "/v1/ingest/heartbeat" -> {
                device.status = json(raw)
                device.lastHeartbeatMs = System.currentTimeMillis()
                reply(ex, 200, directive(device))
            }
            ex.requestMethod == "PUT" && content != null -> {
                val id = content.groupValues[1]
                device.clips[id] = raw
                if (device.uploadClipId == id) device.uploadClipId = null
                println("Clip $id received: ${raw.size} bytes")
                reply(ex, 200, JSONObject().put("clip_id", id).put("bytes", raw.size))
            }
            ex.requestMethod == "POST" && path in ITEM_PATHS -> {
                device.items += path to json(raw)
                reply(ex, 200, directive(device))
            }
            else -> reply(ex, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun json(raw: ByteArray): JSONObject = String(raw).let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    private fun pair(ex: HttpExchange, body: JSONObject) {
        val code = body.optString("code").ifBlank { body.optString("token") }
        if (!code.equals(pendingCode, ignoreCase = true)) return reply(ex, 403, JSONObject().put("error", "invalid code"))
        val device = Device("dev-${devices.size + 1}", (1..4).joinToString("") { newCode() }, body.optString("name", "EvroTec"))
        devices += device
        pendingCode = newCode()
        println("Paired ${device.id} (${device.name}); next pairing code $pendingCode")
        reply(ex, 200, JSONObject().put("device_id", device.id).put("device_token", device.token))
    }

    /** What the paired screen renders: state, the last heartbeat's status, config and version. */
    private fun me(device: Device): JSONObject {
        val me = JSONObject(device.status.toString())
        val shutdown = device.items.lastOrNull()?.first == "/v1/ingest/shutdown"
        me.put("device_id", device.id).put("name", device.name)
            .put("state", if (shutdown) "OFF" else device.status.optString("state", "ARMED"))
            .put("config", device.config).put("config_version", device.configVersion)
            .put("last_heartbeat_ms", device.lastHeartbeatMs ?: JSONObject.NULL)
        return me
    }

    private fun directive(device: Device): JSONObject {
        val reply = JSONObject()
        if (device.configVersion > device.status.optInt("config_version", 0))
            reply.put("config", device.config).put("config_version", device.configVersion)
        reply.put("live", device.live ?: JSONObject().put("active", false))
        device.uploadClipId?.let { reply.put("upload_clip_id", it) }
        return reply
    }

    /** The owner's side; commands apply to the most recently paired device. */
    fun command(line: String): String = synchronized(this) {
        val args = line.trim().split(Regex("\\s+"))
        val device = devices.lastOrNull { !it.revoked }
        when (args[0]) {
            "code" -> "Pairing code $pendingCode"
            "list" -> devices.joinToString("\n") {
                "${it.id} ${it.name} revoked=${it.revoked} ${me(it).optString("state")} config v${it.configVersion} " +
                    "items=${it.items.map { (p, _) -> p.substringAfterLast('/') }} clips=${it.clips.keys}"
            }.ifBlank { "No devices" }
            else -> {
                if (device == null) return "No paired device"
                when (args[0]) {
                    "live" -> {
                        if (args.size < 2) return "Usage: live <ingest-url> [front|back]"
                        device.live = JSONObject().put("active", true).put("ingest_url", args[1]).put("camera", args.getOrElse(2) { "back" })
                        "Live requested from ${device.id}"
                    }
                    "unlive" -> { device.live = null; "Live stopped for ${device.id}" }
                    "upload" -> {
                        if (args.size < 2) return "Usage: upload <clip-id>"
                        device.uploadClipId = args[1]; "Upload of ${args[1]} requested from ${device.id}"
                    }
                    "revoke" -> { device.revoked = true; "${device.id} revoked" }
                    else -> "Commands: code, live <ingest-url> [front|back], unlive, upload <clip-id>, revoke, list"
                }
            }
        }
    }

    companion object {
        private val ITEM_PATHS = setOf(
            "/v1/ingest/trip/start", "/v1/ingest/trip/positions", "/v1/ingest/trip/end",
            "/v1/ingest/clips", "/v1/ingest/shutdown",
        )
    }
}

fun main(args: Array<String>) {
    val server = StubServer((args.firstOrNull() ?: System.getProperty("stubserver.port"))?.toInt() ?: 8080).start()
    generateSequence { readlnOrNull() }.forEach { println(server.command(it)) }
    server.stop()
}
