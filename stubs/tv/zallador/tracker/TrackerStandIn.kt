/*
 * Stand-in of the product's tracker, a sign-in service that no file here holds: plain, with no
 * more than the app's six calls and the tracker's link page need. Devices, PINs, links and
 * sessions live in memory; the channels come from stubs/channels.json, their streams resolved
 * against the stand-in's own address (it serves none of them). It listens on 127.0.0.1 only.
 *
 * The app's calls: POST <address>/api/pstv/devices/<name> with a flat JSON object.
 * The link page's steps, for a person with curl (form or query parameters):
 *   POST <address>/link-page/link        pin, username, expiration (yyyy-MM-dd), sysmsg (optional)
 *   POST <address>/link-page/expire-pin  pin      (the TV's next poll gets 410)
 *   POST <address>/link-page/refuse-pin  pin      (the TV's next poll gets 400)
 *   POST <address>/link-page/end-session username (ends the account's links and sessions)
 */
package tv.zallador.tracker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TrackerStandIn(private val channelsFile: File = File("stubs/channels.json")) {

    companion object {
        /** One stand-in for all the tests that share a Robolectric sandbox (and its TrackerManager). */
        val shared by lazy { TrackerStandIn().start() }
    }

    private class Account(val username: String, val expiration: String, val sysmsg: String?, val sessionKey: String)

    private class Device(var pin: String? = null, var pinState: String? = null, var account: Account? = null)

    private val devices = HashMap<String, Device>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val address: String get() = "http://127.0.0.1:${server.address.port}"

    /** Starts serving and points the app (the system property TrackerManager reads) at it. */
    fun start(): TrackerStandIn {
        server.createContext("/api/pstv/devices/") { exchange ->
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                .mapValues { it.value.jsonPrimitive.content }
            val (status, answer) = synchronized(devices) {
                deviceCall(exchange.requestURI.path.substringAfterLast('/'), body)
            }
            respond(exchange, status, answer.toString(), "application/json")
        }
        server.createContext("/link-page/") { exchange ->
            val form = listOfNotNull(exchange.requestURI.rawQuery, exchange.requestBody.readBytes().decodeToString())
                .flatMap { it.split('&') }
                .filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val (status, answer) = synchronized(devices) {
                linkPageStep(exchange.requestURI.path.substringAfterLast('/'), form)
            }
            respond(exchange, status, answer + "\n", "text/plain")
        }
        server.start()
        System.setProperty("tv.zallador.tracker.url", "$address/api/pstv/devices")
        return this
    }

    fun stop() = server.stop(0)

    private fun deviceCall(name: String, body: Map<String, String>): Pair<Int, JsonObject> {
        val deviceId = body["deviceId"].orEmpty()
        val device = devices[deviceId]
        return when (name) {
            "get-pin" -> {
                val pin = newPin()
                devices.getOrPut(deviceId) { Device() }.apply {
                    this.pin = pin
                    pinState = "pending"
                }
                200 to buildJsonObject { put("pin", pin) }
            }
            "get-pin-result" -> when (device?.pinState) {
                null -> 404 to failure(404, "Device not found")
                "linked" -> 200 to buildJsonObject { put("success", true); put("statusCode", 200) }
                "refused" -> 200 to failure(400, "PIN refused")
                "expired" -> 200 to failure(410, "PIN expired")
                else -> 200 to failure(202, "PIN pending")
            }
            "check-linking" -> device?.account?.let { account ->
                200 to buildJsonObject {
                    put("success", true)
                    put("statusCode", 200)
                    put("username", account.username)
                    put("expiration", account.expiration)
                    put("enKey", account.sessionKey)
                    put("sysmsg", account.sysmsg)
                }
            } ?: (200 to failure(404, "Device not linked"))
            "validate-session", "get-live-channels" -> {
                val key = body["sessionKey"] ?: body["sessionToken"]
                val account = device?.account
                when {
                    device == null -> 404 to failure(404, "Device not found")
                    account == null || account.sessionKey != key ||
                        (name == "validate-session" && account.username != body["username"]) ->
                        401 to failure(401, "Session token is not valid")
                    name == "validate-session" -> 200 to buildJsonObject { put("success", true); put("statusCode", 200) }
                    else -> 200 to buildJsonObject {
                        put("success", true)
                        put("channels", channels())
                    }
                }
            }
            "sign-out" -> if (device == null) {
                404 to failure(404, "Device not found")
            } else {
                device.account = null
                device.pin = null
                device.pinState = null
                200 to buildJsonObject { put("success", true); put("statusCode", 200) }
            }
            else -> 404 to failure(404, "Unknown call $name")
        }
    }

    private fun linkPageStep(name: String, form: Map<String, String>): Pair<Int, String> {
        if (name == "end-session") {
            val username = form["username"] ?: return 400 to "username is required"
            val ended = devices.values.filter { it.account?.username == username }
            ended.forEach { it.account = null }
            return 200 to "Ended ${ended.size} session(s) of $username"
        }
        val pin = form["pin"] ?: return 400 to "pin is required"
        val device = devices.values.firstOrNull { it.pin == pin && it.pinState == "pending" }
            ?: return 404 to "No TV is waiting with PIN $pin"
        return when (name) {
            "link" -> {
                val username = form["username"] ?: return 400 to "username is required"
                val expiration = form["expiration"] ?: return 400 to "expiration (yyyy-MM-dd) is required"
                device.account = Account(username, expiration, form["sysmsg"], newSessionKey())
                device.pinState = "linked"
                200 to "PIN $pin linked to $username until $expiration"
            }
            "expire-pin" -> {
                device.pinState = "expired"
                200 to "PIN $pin expired"
            }
            "refuse-pin" -> {
                device.pinState = "refused"
                200 to "PIN $pin refused"
            }
            else -> 404 to "Unknown step $name"
        }
    }

    private fun channels() =
        JsonArray(Json.parseToJsonElement(channelsFile.readText()).jsonArray.map { channel ->
            val stream = URI("$address/").resolve(channel.jsonObject.getValue("stream").jsonPrimitive.content)
            JsonObject(channel.jsonObject + ("stream" to JsonPrimitive(stream.toString())))
        })

    private fun failure(statusCode: Int, error: String) = buildJsonObject {
        put("success", false)
        put("statusCode", statusCode)
        put("error", error)
    }

    private fun newPin(): String {
        var pin: String
        do {
            pin = (100000 + random.nextInt(900000)).toString()
        } while (devices.values.any { it.pin == pin })
        return pin
    }

    private fun newSessionKey() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun respond(exchange: HttpExchange, status: Int, body: String, contentType: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
