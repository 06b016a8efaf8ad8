/*
 * Checks how an OkHttp Response from the server is read: whether to ask again, how long
 * Retry-After says to wait, whether a 5xx came from a proxy, and the ProtocolError built from it.
 * answer builds a response to a fixed URL with a body, an optional Content-Type and extra headers.
 * error builds the JSON error envelope with a retryable flag.
 */
package com.obbetia.filamama.dmsp

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AnswerTest {
    private fun answer(
        code: Int,
        body: String = "",
        type: String? = "application/json",
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
    ): Response = Response.Builder()
        .request(Request.Builder().url("https://photos.example:5400/api/v1/x").method(method, null).build())
        .protocol(Protocol.HTTP_1_1)
        .code(code)
        .message("")
        .body(body.toResponseBody(type?.toMediaType()))
        .apply { type?.let { header("Content-Type", it) }; headers.forEach { (k, v) -> header(k, v) } }
        .build()

    private fun error(retryable: Boolean) =
        """{"error":{"code":"busy","message":"Try later","retryable":$retryable}}"""

    @Test
    fun asksAgainOnlyFor429Or5xxThatSaySo() {
        assertTrue(answer(503, error(true)).asksAgain())
        assertTrue(answer(429, error(true)).asksAgain())
        assertFalse(answer(503, error(false)).asksAgain())
        // A 400 is never asked again, even when its envelope says retryable.
        assertFalse(answer(400, error(true)).asksAgain())
        assertFalse(answer(500, "<html>", "text/html").asksAgain())
        // With HEAD there is no envelope to read: a 503 is asked again, a 500 is not.
        assertTrue(answer(503, method = "HEAD").asksAgain())
        assertFalse(answer(500, method = "HEAD").asksAgain())
    }

    @Test
    fun retryAfterMsTakesWholeSecondsOnly() {
        // Spaces are trimmed and 120 s becomes 120 000 ms; an HTTP date or a negative number gives
        // null instead of a wait.
        assertEquals(120_000L, answer(503, headers = mapOf("Retry-After" to " 120 ")).retryAfterMs())
        assertNull(answer(503, headers = mapOf("Retry-After" to "Wed, 21 Oct 2015 07:28:00 GMT")).retryAfterMs())
        assertNull(answer(503, headers = mapOf("Retry-After" to "-1")).retryAfterMs())
        assertNull(answer(503).retryAfterMs())
    }

    @Test
    fun fromProxyIsA5xxThatIsNotJson() {
        assertTrue(answer(502, "<html>", "text/html").fromProxy())
        // No Content-Type at all counts as not JSON.
        assertTrue(answer(504, type = null).fromProxy())
        assertFalse(answer(502, error(true)).fromProxy())
        assertFalse(answer(404, "<html>", "text/html").fromProxy())
    }

    @Test
    fun protocolErrorReadsTheEnvelopeOrFallsBackToTheStatus() {
        val busy = answer(503, error(true)).protocolError()
        assertEquals(listOf(503, "busy", "Try later", true), listOf(busy.status, busy.code, busy.detail, busy.retryable))
        // A body that is not JSON becomes the detail, with code "unexpected"; retryable then
        // follows the status, true for 502 and false for 400.
        val proxy = answer(502, "Bad gateway", "text/plain").protocolError()
        assertEquals(listOf(502, "unexpected", "Bad gateway", true), listOf(proxy.status, proxy.code, proxy.detail, proxy.retryable))
        val refused = answer(400, "nope", "text/plain").protocolError()
        assertEquals(listOf(400, "unexpected", "nope", false), listOf(refused.status, refused.code, refused.detail, refused.retryable))
    }
}
