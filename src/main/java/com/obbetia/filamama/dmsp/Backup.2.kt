package com.obbetia.filamama.dmsp

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException
import okhttp3.MediaType.Companion.toMediaType

const val APPEND_BYTES = 67108864L
const val AUDIO = "audio"
private const val CHUNK = 25
const val MAX_RETRY_WAIT_MS = 30000L
const val QUOTA_EXCEEDED = "quota-exceeded"
const val RENEW_BEFORE_MS = 86400000L
const val RETRIES = 3
const val RETRY_MS = 2000L
const val SINGLE_REQUEST_BYTES = 8388608L
const val TOO_LARGE = "too-large"
private const val UNKNOWN_COMMIT_TOKEN = "unknown-commit-token"
private const val UNKNOWN_UPLOAD = "unknown-upload"
internal val PARTIAL_UPLOAD = "application/partial-upload".toMediaType()

/** Whether [mime] names an audio type. */
fun isSound(mime: String?): Boolean =
    mime?.trim()?.lowercase(Locale.ROOT)?.startsWith("audio/") == true

/**
 * Whether a token issued at [issuedAt] should be renewed: a day before it expires, or halfway
 * through its lifetime when that is shorter. A missing or future issue time counts as stale.
 */
fun tokenStale(issuedAt: Long?, lifetimeMs: Long, now: Long): Boolean {
    if (issuedAt == null) return true
    val age = now - issuedAt
    // For a one-hour lifetime the margin is half an hour, so renewal starts at 1,800,000 ms; for a
    // thirty-day lifetime it starts at day 29.
    return age < 0L || age >= lifetimeMs - minOf(RENEW_BEFORE_MS, lifetimeMs / 2L)
}

/** Reads the capabilities the server grants this session. */
suspend fun Connection.capabilities(): Capabilities = retrying {
    // A retry sends the whole request again, and use closes each response even when decoding
    // throws.
    send("GET", "/api/v1/session").use { response ->
        if (response.code != 200) throw protocolError(response)
        val text = response.body.string()
        val answer = try {
            wire.decodeFromString<SessionAnswer>(text)
        } catch (e: SerializationException) {
            // The parser message is cut to 160 characters so a long answer cannot swamp the error.
            throw ProtocolException(
                response.code,
                "unreadable-answer",
                "The server's answer could not be read: ${e.message?.take(160)}",
                false
            )
        } catch (e: IllegalArgumentException) {
            throw ProtocolException(
                response.code,
                "unreadable-answer",
                "The server's answer could not be read: ${e.message?.take(160)}",
                false
            )
        }
        answer.capabilities()
    }
}

/**
 * Runs [block], retrying an [IOException] up to [RETRIES] times. A busy server's own wait is
 * honoured up to [MAX_RETRY_WAIT_MS]; otherwise the wait doubles from [RETRY_MS]. An
 * [ItemReadException] is never retried.
 */
@Throws(IOException::class)
suspend inline fun <T> retrying(block: () -> T): T {
    var attempt = 0
    while (true) {
        try {
            return block()
        } catch (e: IOException) {
            // Once every retry is used, the last exception is rethrown unchanged.
            if (e is ItemReadException || attempt == RETRIES) throw e
            val retryAfter = (e as? ServerBusyException)?.retryAfterMs
            // Without a server wait the pauses are 2000, 4000 and 8000 ms, so a failing block runs
            // four times at most.
            delay(retryAfter?.coerceAtMost(MAX_RETRY_WAIT_MS) ?: (RETRY_MS shl attempt))
            attempt++
        }
    }
}

/** The hex SHA-256 of everything [input] yields, and how many bytes that was. */
fun sha256(input: InputStream): Pair<String, Long> {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(262144)
    var total = 0L
    while (true) {
        val read = input.read(buffer)
        // Only a negative count ends the stream; empty input yields the digest of no bytes and a
        // count of 0.
        if (read < 0) break
        digest.update(buffer, 0, read)
        total += read.toLong()
    }
    return digest.digest().toHex() to total
}
