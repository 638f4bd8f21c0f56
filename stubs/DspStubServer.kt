// Stand-in for the DSP server, which cannot be had here: the JDK's HTTP server on 127.0.0.1 with
// its state in memory, serving only what DspApi calls. Compiled with the tests.
package net.soldedor.dsp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class DspStubServer(port: Int = 0, @Volatile var beaconUuid: String = "") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val secrets = ConcurrentHashMap<String, String>()

    /** Accepted ingest bodies (device_id, location, is_mock_location, sightings), oldest first. */
    val reports = CopyOnWriteArrayList<JSONObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("POST", "/v1/validators/register") { _, body -> register(body) }
        route("GET", "/v1/settings") { _, _ -> 200 to JSONObject().put("beacon_uuid", beaconUuid) }
        route("POST", "/v1/ingest") { exchange, body -> ingest(exchange.requestHeaders.getFirst("x-device-secret"), body) }
        server.start()
    }

    private fun register(body: JSONObject): Pair<Int, JSONObject> {
        val deviceId = body.optString("device_id").trim()
        val wallet = body.optString("wallet_address").trim()
        if (deviceId.isEmpty() || wallet.isEmpty()) return error(400, "device_id and wallet_address are required")
        val secret = UUID.randomUUID().toString().replace("-", "")
        secrets[deviceId] = secret
        return 200 to JSONObject()
            .put("validator_id", UUID.randomUUID().toString())
            .put("device_id", deviceId)
            .put("device_secret", secret)
    }

    private fun ingest(secret: String?, body: JSONObject): Pair<Int, JSONObject> {
        if (secret == null || secrets[body.optString("device_id")] != secret) return error(401, "invalid device secret")
        reports += body
        return 200 to JSONObject().put("accepted", body.optJSONArray("sightings")?.length() ?: 0)
    }

    private fun error(code: Int, message: String) = code to JSONObject().put("error", message)

    private fun route(method: String, path: String, handle: (HttpExchange, JSONObject) -> Pair<Int, JSONObject>) {
        server.createContext(path) { exchange ->
            val (code, answer) = try {
                val text = exchange.requestBody.bufferedReader().readText()
                if (exchange.requestMethod != method) error(405, "use $method")
                else handle(exchange, JSONObject(text.ifBlank { "{}" }))
            } catch (e: Exception) {
                error(400, "bad request: ${e.message}")
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("content-type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    override fun close() = server.stop(0)
}
