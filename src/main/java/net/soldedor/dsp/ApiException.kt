package net.soldedor.dsp

/**
 * Thrown when a DSP API call fails. Carries the full failure detail — step,
 * URL, HTTP status, response body and the original cause (e.g. a transport /
 * timeout error that has no HTTP status).
 */
class ApiException(
    val step: String,
    val url: String,
    val httpCode: Int?,
    val responseBody: String?,
    cause: Throwable? = null,
) : Exception(buildMessage(step, url, httpCode, responseBody, cause), cause) {

    companion object {
        private fun buildMessage(
            step: String,
            url: String,
            httpCode: Int?,
            responseBody: String?,
            cause: Throwable?,
        ): String {
            val parts = mutableListOf("$step failed", url)
            httpCode?.let { parts += "HTTP $it" }
            // Body is cut to 800 characters and left out when blank, so a large error page cannot
            // swamp the message.
            responseBody?.take(800)?.takeIf { it.isNotBlank() }?.let { parts += it }
            cause?.let { parts += "${it.javaClass.simpleName}: ${it.message}" }
            // Parts are joined with " | ", e.g. "ingest failed | <url> | HTTP 500 | <body>".
            return parts.joinToString(" | ")
        }
    }
}
