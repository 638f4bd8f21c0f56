/*
 * JSON-over-HTTP client for three server endpoints. Each call goes through get or post. These
 * build the URL from baseUrl, set 15 s timeouts and read the body from the input stream on 2xx or
 * from the error stream otherwise. Any non-2xx status or other failure is turned into an
 * ApiException, and the connection is closed in every case. register returns the device_secret
 * that ingest later needs for its x-device-secret header, so register has to succeed before ingest
 * can be called.
 */
package net.soldedor.dsp

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class DspApi(private val baseUrl: String) {

    /**
     * The Triple holds (validator_id, device_id, device_secret) in that order. getString runs
     * outside post's try, so a missing key throws a JSONException, not an ApiException.
     */
    fun register(deviceId: String, wallet: String): Triple<String, String, String> {
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("wallet_address", wallet)

        val response = post("register", "/v1/validators/register", body.toString(), secret = null)

        return Triple(
            response.getString("validator_id"),
            response.getString("device_id"),
            response.getString("device_secret"),
        )
    }

    /** Beacon UUID from the server settings, or null when it is blank. */
    fun focusBeaconUuid(): String? {
        val settings = get("settings", "/v1/settings")
        // A missing key or a value of only whitespace both give null.
        return settings.optString("beacon_uuid", "").trim().takeIf { it.isNotBlank() }
    }

    fun ingest(
        secret: String,
        deviceId: String,
        lat: Double,
        lng: Double,
        accuracy: Double,
        mock: Boolean,
        sightings: List<Sighting>,
    ): JSONObject {
        val sightingArray = JSONArray()
        sightings.forEach { s ->
            sightingArray.put(
                JSONObject()
                    .put("uuid", s.uuid)
                    .put("major", s.major)
                    .put("minor", s.minor)
                    .put("rssi", s.rssi),
            )
        }

        // occurred_at is the current time as an ISO-8601 UTC string. The location accuracy is
        // raised to at least 1.0, so 0.0 is sent as 1.0. is_stationary is always false.
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("occurred_at", Instant.now().toString())
            .put(
                "location",
                JSONObject()
                    .put("lat", lat)
                    .put("lng", lng)
                    .put("accuracy_meters", accuracy.coerceAtLeast(1.0)),
            )
            .put("is_mock_location", mock)
            .put("is_stationary", false)
            .put("sightings", sightingArray)

        return post("ingest", "/v1/ingest", body.toString(), secret)
    }

    /** GET [path] and parse the response as a JSON object. */
    private fun get(step: String, path: String): JSONObject {
        val url = "$baseUrl$path"
        // openConnection does not send anything yet; reading responseCode below performs the
        // request.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("accept", "application/json")
        }

        try {
            val code = conn.responseCode
            // errorStream can be null, for example with no body, and the ?: below then turns that
            // into an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // A failed read becomes placeholder text, so the HTTP status is still reported and not
            // lost in a read exception.
            val responseText = try {
                stream?.bufferedReader()?.use { it.readText() } ?: ""
            } catch (e: Exception) {
                "<unreadable ${e.javaClass.simpleName}: ${e.message}>"
            }

            if (code !in 200..299) {
                throw ApiException(
                    step = step,
                    url = url,
                    httpCode = code,
                    responseBody = responseText.ifBlank { "<empty body>" },
                )
            }

            // A parse failure here is caught by the generic handler below, so it is reported with
            // a null httpCode and body, unlike in post.
            return JSONObject(responseText)
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(
                step = step,
                url = url,
                httpCode = null,
                responseBody = null,
                cause = e,
            )
        } finally {
            // Runs on success and on every failure path.
            conn.disconnect()
        }
    }

    private fun post(step: String, path: String, body: String, secret: String?): JSONObject {
        val url = "$baseUrl$path"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("content-type", "application/json")
            setRequestProperty("accept", "application/json")
            // register passes null, so only ingest sends the device secret.
            if (secret != null) setRequestProperty("x-device-secret", secret)
            doOutput = true
        }

        try {
            // Closing the writer flushes the body before responseCode triggers the exchange. No
            // charset is given, so the platform default is used.
            OutputStreamWriter(conn.outputStream).use { it.write(body) }

            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val responseText = try {
                stream?.bufferedReader()?.use { it.readText() } ?: ""
            } catch (e: Exception) {
                "<unreadable ${e.javaClass.simpleName}: ${e.message}>"
            }

            if (code !in 200..299) {
                throw ApiException(
                    step = step,
                    url = url,
                    httpCode = code,
                    responseBody = responseText.ifBlank { "<empty body>" },
                )
            }

            // Unlike in get, a 2xx reply that is not valid JSON keeps its status and body in the
            // exception.
            return try {
                JSONObject(responseText)
            } catch (e: Exception) {
                throw ApiException(
                    step = step,
                    url = url,
                    httpCode = code,
                    responseBody = responseText.ifBlank { "<empty body>" },
                    cause = e,
                )
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // Transport-level failure (timeout, connection refused, DNS). There
            // is no HTTP status or response body here — surface the cause.
            throw ApiException(
                step = step,
                url = url,
                httpCode = null,
                responseBody = null,
                cause = e,
            )
        } finally {
            conn.disconnect()
        }
    }
}
