package com.obbetia.filamama.dmsp

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException

/**
 * The DMSP wire format: one versioned API under /api/v1, JSON bodies, protocol errors as
 * `{ "error": { code, message, retryable } }`.
 *
 * A failed HTTP status still carries a protocol error in the body; [protocolError] surfaces it
 * as that typed error so a caller can react to it instead of a generic status failure.
 */

/** The wire-format version every DMSP URL is under. */
internal const val API = "/api/v1"

/** How long an upload lives, in seconds (seven days). */
const val UPLOAD_TTL_SECONDS: Long = 604_800

/** The error code for an answer that arrived but could not be understood. */
internal const val UNREADABLE_ANSWER = "unreadable-answer"

internal val Wire: Json = Json {
    // Fields the server adds later are skipped instead of failing the decode.
    ignoreUnknownKeys = true

    // Omit null fields rather than emitting nulls.
    explicitNulls = false

    // Defaulted fields are written out like any other value.
    encodeDefaults = true
}

private val JSON = "application/json".toMediaType()

internal fun <T> json(
    serializer: KSerializer<T>,
    value: T,
): RequestBody = Wire.encodeToString(serializer, value).toRequestBody(JSON)

/**
 * Parses a successful answer, or raises a [ProtocolException] for an answer that cannot
 * be understood at all.
 */
internal inline fun <reified T> Response.decoded(): T {
    // The body can be read only once, so the text is kept for decoding.
    val text = body.string()
    return try {
        Wire.decodeFromString<T>(text)
    } catch (e: SerializationException) {
        throw ProtocolException(
            status = code,
            code = UNREADABLE_ANSWER,
            detail = "The server's answer could not be read: ${e.message?.take(160)}",
            retryable = false,
        )
    } catch (e: IllegalArgumentException) {
        // decodeFromString also throws this when the input is not a valid value of the type.
        throw ProtocolException(
            status = code,
            code = UNREADABLE_ANSWER,
            detail = "The server's answer could not be read: ${e.message?.take(160)}",
            retryable = false,
        )
    }
}

/**
 * The `Retry-After` answer, as milliseconds. HTTP allows seconds or a date; only seconds are
 * accepted, and a malformed or negative header is simply no answer.
 */
internal fun Response.retryAfterMs(): Long? =
    header("Retry-After")
        ?.trim()
        ?.toLongOrNull()
        ?.takeIf { it >= 0 }
        ?.times(1000)

/**
 * Does this answer ask for a retry? Only a 429 or a 5xx can. A HEAD has no body to read, so for
 * it the status alone decides: 429 and 503 ask again. Otherwise the error envelope's retryable
 * flag decides, and a body that cannot be read or parsed means no.
 */
internal fun Response.asksAgain(): Boolean {
    // Only 429 and 5xx may ask for a retry; every other status is final.
    if (code != 429 && code < 500) return false
    // A HEAD answer has no body to parse, so only the status can ask again.
    if (request.method == "HEAD") return code == 429 || code == 503

    val body =
        try {
            // peekBody reads a copy of at most 64 KiB and leaves the body unconsumed, so
            // protocolError can still read it after this check.
            peekBody(64 * 1024).string()
        } catch (_: Throwable) {
            // A body that cannot be read counts as no retry rather than an error.
            return false
        }

    return try {
        Wire.decodeFromString<ErrorEnvelope>(body).error.retryable
    } catch (_: Throwable) {
        false
    }
}

/**
 * Turns a failed answer into the protocol error it carries, falling back to the status code on
 * the rare answer that is not an error envelope at all.
 */
internal fun Response.protocolError(): ProtocolException {
    val text = body.string()
    // A body that is not an error envelope yields null and takes the status-based fallback below.
    val error = runCatching { Wire.decodeFromString<ErrorEnvelope>(text).error }.getOrNull()

    return when {
        error != null -> ProtocolException(code, error.code, error.message, error.retryable)
        else ->
            ProtocolException(
                status = code,
                code = "unexpected",
                detail = text.take(200),
                retryable = code >= 500,
            )
    }
}

/**
 * Did a proxy answer in the backend's place? A 5xx whose content type is not JSON cannot be
 * the backend's own protocol error.
 */
internal fun Response.fromProxy(): Boolean =
    code >= 500 && header("Content-Type")?.toMediaTypeOrNull()?.subtype != "json"

/**
 * Enqueues the call and suspends for the response. Cancelling the coroutine cancels the call;
 * a response that arrives after cancellation is closed.
 */
internal suspend fun Call.await(): Response =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // If the coroutine is cancelled before this resumption takes effect, the
                    // handler closes the response so its connection is not leaked.
                    continuation.resume(response) { _, value, _ -> value.close() }
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Network failures and call cancellation both arrive here.
                    continuation.resumeWithException(e)
                }
            },
        )
    }
