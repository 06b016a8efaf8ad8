package com.obbetia.filamama.dmsp

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The write direction of the protocol. Changes are sent in order, chunk by chunk, and each
 * answer describes exactly one change. Feature needs are checked before anything leaves.
 * For each chunk:
 * 1. the request is sent,
 * 2. on a failure it is retried per [sendChunk],
 * 3. on a success the chunk and its answers are handed to the caller before the next one follows.
 */
class Changes(private val connection: Connection) {
    /**
     * The server's description, or null until it has been fetched. It is fetched once and
     * kept for later requests.
     */
    private var capabilities: Capabilities? = null

    /**
     * The features the server advertises, taken from the capabilities once and kept.
     */
    suspend fun features(): List<String> =
        features ?: capabilities().features.also { features = it }
    private var features: List<String>? = null

    /** Returns the capabilities, fetching them once and keeping them for later requests. */
    private suspend fun capabilities(): Capabilities =
        this.capabilities ?: capabilities(connection).also { capabilities = it }

    /**
     * Sends the changes in the given order and returns their results in the same order.
     *
     * - An empty list ships nothing and needs no connection.
     * - Before anything leaves, the changes' needs are checked against the advertised
     *   features in order; the first missing one throws a [FeatureMissingException].
     * - The chunk size is the batch size indicated by the server, at least one.
     * - [applied] is given each answered chunk, paired with its results, in order.
     * - An answer whose count differs from the chunk's is a [ProtocolException] and is not retried.
     */
    suspend fun send(
        changes: List<Change>,
        applied: (List<Pair<Change, ChangeResult>>) -> Unit = {},
    ): List<ChangeResult> {
        // Returning here keeps an empty send from fetching the capabilities.
        if (changes.isEmpty()) return emptyList()
        val known = features()
        // A change with no needs never counts as missing. The first missing feature in list order
        // is reported.
        val missing = changes.firstNotNullOfOrNull { change ->
            change.needs.takeIf { it != null && it !in known }
        }
        if (missing != null) throw FeatureMissingException(missing)
        // chunked() rejects a size of zero or less, so a missing or zero batch limit still yields
        // chunks of one.
        val size = capabilities().limits.changesBatch.coerceAtLeast(1)
        val results = mutableListOf<ChangeResult>()
        for (chunk in changes.chunked(size)) {
            val answers = sendChunk(chunk)
            // The count is checked before applied is called, so the caller never receives a partly
            // paired chunk. The status is 200 because only a 200 answer gets this far.
            if (answers.size != chunk.size) throw ProtocolException(
                200, "unexpected", "${chunk.size} changes were sent and ${answers.size} answered", false,
            )
            // If applied throws, no further chunk is sent.
            applied(chunk.zip(answers))
            // A failed chunk has thrown out of the loop: the following chunk only follows an answered one.
            results += answers
        }
        return results
    }

    /**
     * Sends a single chunk, retrying a failed attempt at most [MAX_RETRIES] times.
     *
     * An [ItemReadException] is thrown at once, without a retry. Before a retry, a
     * [ServerBusyException] with a `Retry-After` is waited for that long, capped at
     * [MAX_RETRY_WAIT_MS]; otherwise the wait is two seconds, doubling with each attempt.
     */
    private suspend fun sendChunk(chunk: List<Change>): List<ChangeResult> {
        var attempt = 0
        while (true) {
            try {
                return requestChunk(chunk)
            } catch (e: IOException) {
                // An ItemReadException is itself an IOException, so it must be picked out before
                // retrying. At attempt 3 the chunk has been tried four times and the error is
                // rethrown.
                if (e is ItemReadException || attempt == MAX_RETRIES) throw e
                val waiting = e as? ServerBusyException
                // The wait doubles per failed attempt: attempt 0 waits 2 s, 1 waits 4 s, 2 waits 8
                // s. A server's Retry-After replaces this, but never exceeds 30 s.
                delay(waiting?.retryAfterMs?.coerceAtMost(MAX_RETRY_WAIT_MS) ?: (2_000L shl attempt))
                attempt++
            }
        }
    }

    /**
     * The actual sending and answering: builds the payload of the chunk, sends it and
     * returns the decoded results in order.
     */
    private suspend fun requestChunk(chunk: List<Change>): List<ChangeResult> {
        val payload = changesBody(chunk).toRequestBody(JSON_TYPE)
        // use closes the response on every path, including the throws below.
        connection.send("POST", CHANGES, payload).use { response ->
            if (response.code != 200) throw protocolError(response)
            val results = try {
                wire.decodeFromString(ChangeAnswers.serializer(), response.body.string()).results
            } catch (e: SerializationException) {
                // The response status is kept with the error.
                throw ProtocolException(
                    response.code, "unreadable-answer",
                    "The server's answer could not be read: ${e.message?.take(160)}", false,
                )
            } catch (e: IllegalArgumentException) {
                // Other IllegalArgumentException from decoding are reported the same way and are
                // not retried.
                throw ProtocolException(
                    response.code, "unreadable-answer",
                    "The server's answer could not be read: ${e.message?.take(160)}", false,
                )
            }
            return results
        }
    }

    private companion object {
        const val CHANGES = "/api/v1/backup/changes"

        /**
         * How often a chunk is sent again after a failed attempt, so that an unreachable
         * server does not hold the caller's coroutine indefinitely.
         */
        const val MAX_RETRIES = 3

        /**
         * Ceiling for the server's `Retry-After`, so that an absurd waiting time does not
         * block the coroutine.
         */
        const val MAX_RETRY_WAIT_MS = 30_000L
    }
}
