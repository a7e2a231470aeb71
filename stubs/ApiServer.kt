/*
 * Stand-in for the app's API server, on 127.0.0.1: it offers one release and tunnel configs, and
 * records sessions and disconnects. Sign-in is not rebuilt: it issues no token.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Routes every request through one ordered check: the apk and version routes answer first, then an
 * X-App-Version below minVersion (missing counts as 0) gives 426 and any Authorization header
 * gives 401. Connect reuses a known key's address, else assigns 10.8.0.(sessions+2)/32.
 */
class ApiServer(val vc: Long, val vn: String, val apk: File, @Volatile var minVersion: Long) {
    data class Session(val publicKey: String, val address: String)

    val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    val key = KeyPair()
    val sessions = mutableListOf<Session>()
    @Volatile var disconnects = 0
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    init { http.createContext("/") { it.use(::answer) }; http.start() }

    fun stop() = http.stop(0)

    private fun answer(ex: HttpExchange) {
        val path = ex.requestMethod + " " + ex.requestURI.path
        val body = JSONObject(ex.requestBody.readBytes().decodeToString().ifEmpty { "{}" })
        val (code, j) = when {
            path == "GET /apk" -> 200 to apk.readBytes()
            path == "GET /app-version/android" -> 200 to JSONObject().put("vc", vc).put("vn", vn).put("url", "$url/apk").put("sha256", sha256)
            (ex.requestHeaders.getFirst("X-App-Version")?.toLong() ?: 0) < minVersion -> 426 to error("Update the app")
            ex.requestHeaders.containsKey("Authorization") -> 401 to error("Invalid token")
            path == "POST /vpn/disconnect" -> 200 to JSONObject().also { disconnects++ }
            path != "POST /vpn/connect" -> 404 to error("Not found")
            !body.has("public_key") -> 400 to error("public_key is required")
            else -> 200 to connect(body.getString("public_key"))
        }
        val bytes = j as? ByteArray ?: j.toString().toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun connect(pub: String): JSONObject {
        val address = sessions.find { it.publicKey == pub }?.address ?: "10.8.0.${sessions.size + 2}/32"
        sessions += Session(pub, address)
        return JSONObject().put("expires", System.currentTimeMillis() / 1000 + 3600).put("config", JSONObject()
            .put("address", address).put("server_public_key", key.publicKey.toBase64())
            .put("endpoint", "127.0.0.1:51820").put("dns", "10.8.0.1").put("mtu", 1280)
            .put("keepalive", 25).put("allowed_ips", "0.0.0.0/0, ::/0"))
    }

    private fun error(text: String) = JSONObject().put("error", text)
}
