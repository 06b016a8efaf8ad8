package com.obbetia.filamama.dmsp

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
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
        capabilities ?: connection.capabilities().also { capabilities = it }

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
                delay(waiting?.retryAfterMs?.coerceAtMost(MAX_RETRY_WAIT_MS) ?: (RETRY_MS shl attempt))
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
            if (response.code != 200) throw response.protocolError()
            return try {
                Wire.decodeFromString(ChangeAnswers.serializer(), response.body.string()).results
            } catch (e: SerializationException) {
                // The response status is kept with the error.
                throw ProtocolException(
                    response.code, UNREADABLE_ANSWER,
                    "The server's answer could not be read: ${e.message?.take(160)}", false,
                )
            } catch (e: IllegalArgumentException) {
                // Other IllegalArgumentException from decoding are reported the same way and are
                // not retried.
                throw ProtocolException(
                    response.code, UNREADABLE_ANSWER,
                    "The server's answer could not be read: ${e.message?.take(160)}", false,
                )
            }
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

/** Changes sent per batch. */
const val CHANGES_BATCH = 500

const val FOLDER_OPS = "folder-ops"

const val OFFLOAD = "offload"

internal val JSON_TYPE = "application/json".toMediaType()

/** The JSON object sent to the server for one change. */
fun Change.toJson(): JsonObject = buildJsonObject {
    when (val change = this@toJson) {
        is Change.Item -> {
            put("key", change.key)
            change.favorite?.let { put("favorite", it) }
            change.filed?.let { put("folder", it.folder) }
            if (change.deleted) put("deleted", true)
            if (change.offloaded) put("offloaded", true)
        }
        is Change.FolderMove -> {
            put("", "folder-move")
            put("from", change.from)
            put("", change.to)
        }
        is Change.FolderCreate -> {
            put("", "folder-create")
            put("folder", change.folder)
        }
        is Change.FolderDelete -> {
            put("", "folder-delete")
            put("folder", change.folder)
        }
    }
}

/** The request body carrying [changes]. */
fun changesBody(changes: List<Change>): String = buildJsonObject {
    put("changes", buildJsonArray { for (change in changes) add(change.toJson()) })
}.toString()

/** The volume part of a key: everything before its last ':', or empty. */
fun volumeOf(key: String): String = key.substringBeforeLast(':', "")

/**
 * Diffs what the phone holds against the record of what was last sent and
 * returns the changes to send.
 *
 * Sent keys on a [rebuilt] volume are dropped from the record and returned in
 * the plan. Only keys on a [listed] volume that are not [holding] are compared,
 * and sound files only when [sounds]. A key missing from the phone is sent as
 * deleted, or as offloaded when it is in [freed]. A sent offload that is back on
 * the phone, and not freed, is returned as covered. An unsure entry resends its
 * folder and favorite. With [folderOps], the folder moves found by [collapse]
 * replace the per-file folder steps they carry.
 */
fun plan(
    sent: Map<String, SentItem>,
    phone: Map<String, OnPhone>,
    listed: Set<String>,
    folderOps: Boolean,
    rebuilt: Set<String> = emptySet(),
    holding: Set<String> = emptySet(),
    freed: Set<String> = emptySet(),
    sounds: Boolean = false,
): Plan {
    val rebuiltKeys = sent.keys.filterTo(mutableSetOf()) { volumeOf(it) in rebuilt }
    val effectiveSent = sent - rebuiltKeys
    val folderMoves = mutableMapOf<String, String?>()
    val favorites = mutableMapOf<String, Boolean>()
    val gone = mutableSetOf<String>()
    val goneFreed = mutableSetOf<String>()
    val coveredOffloads = mutableSetOf<String>()
    val unsure = mutableMapOf<String, OnPhone>()
    for ((key, record) in effectiveSent) {
        if (key in holding) continue
        if (volumeOf(key) !in listed) continue
        if (record.sound && !sounds) continue
        val local = phone[key]
        if (key in freed && local == null) {
            goneFreed += key
            continue
        }
        if (key in freed && record.offloaded) continue
        if (record.offloaded) {
            if (local != null) coveredOffloads += key
            continue
        }
        if (local == null) {
            gone += key
            continue
        }
        if (record.unsure) {
            unsure[key] = local
            continue
        }
        if (local.folder != record.folder) folderMoves[key] = local.folder
        if (local.favorite != record.favorite) favorites[key] = local.favorite
    }

    // Folder moves only when folder-ops is granted; the files they carry drop
    // their per-file folder step.
    val candidates = if (folderOps) collapse(effectiveSent, folderMoves) else emptyList()
    val covered = candidates.flatMapTo(mutableSetOf()) { it.keys }
    val affected = (folderMoves.keys - covered) + favorites.keys + gone + goneFreed + unsure.keys
    val items = affected.sorted().map { key ->
        when {
            key in gone -> Change.Item(key, deleted = true)
            // A freed file no longer on the phone is reported as offloaded.
            key in goneFreed -> Change.Item(key, offloaded = true)
            else -> unsure[key]?.let { local ->
                Change.Item(key, favorite = local.favorite, filed = Filed(local.folder))
            } ?: Change.Item(
                key,
                favorite = favorites[key],
                // A file carried by a folder move gets no per-file folder step.
                filed = if (key in folderMoves && key !in covered) Filed(folderMoves[key]) else null,
            )
        }
    }
    val instructions = candidates.map { Change.FolderMove(it.from, it.to) } + items
    return Plan(instructions, coveredOffloads, rebuiltKeys)
}

/**
 * Finds folder renames that explain the per-file folder changes in [moved].
 * Candidates are the folder pairs left after dropping the trailing path
 * segments the old and new folder share. A rename is kept only when at least
 * two sent files sit under its source folder and every one of them moved to the
 * matching place under the target. Renames are taken by most files first, then
 * deeper sources first, then by source name, skipping any that overlaps one
 * already taken.
 */
fun collapse(
    sent: Map<String, SentItem>,
    moved: Map<String, String?>,
): List<Move> {
    val candidates = mutableSetOf<Pair<String, String>>()
    for ((key, to) in moved) {
        val old = sent.getValue(key).folder ?: continue
        if (to == null) continue
        val src = old.split('/')
        val dst = to.split('/')
        for (n in src.indices) {
            if (n >= dst.size) break
            if (n != 0 && src[src.size - n] != dst[dst.size - n]) break
            candidates += src.dropLast(n).joinToString("/") to dst.dropLast(n).joinToString("/")
        }
    }
    val formed = candidates.mapNotNull { (from, to) ->
        if (to == from || to.startsWith("$from/")) return@mapNotNull null
        val under = sent.filterValues { item -> item.folder?.let { it == from || it.isBelow(from) } == true }
        val agrees = under.all { (key, file) ->
            moved[key] == to + (file.folder ?: return@all false).removePrefix(from)
        }
        if (!agrees) return@mapNotNull null
        if (under.size < 2) return@mapNotNull null
        Move(from, to, under.keys)
    }
    return formed
        .sortedWith(
            compareByDescending<Move> { it.keys.size }
                .thenByDescending { it.from.count { c -> c == '/' } }
                .thenBy { it.from },
        )
        .fold(mutableListOf<Move>()) { taken, next ->
            val clear = taken.none { kept ->
                listOf(next.from, next.to).any { folder -> listOf(kept.from, kept.to).any { folder.overlaps(it) } }
            }
            if (clear) taken += next
            taken
        }
}

private fun String.isBelow(prefix: String) = startsWith("$prefix/")

private fun String.overlaps(other: String) = this == other || isBelow(other) || other.isBelow(this)

/**
 * Folds the server's answers into the sent record: an item reported unknown,
 * or whose deletion was applied, is forgotten; other applied items and applied
 * folder moves update their entries; everything else changes nothing.
 */
fun Map<String, SentItem>.applying(
    results: List<Pair<Change, ChangeResult>>,
): Map<String, SentItem> {
    val state = toMutableMap()
    for ((change, result) in results) when (change) {
        is Change.Item -> when {
            result.unknown || (result.applied && change.deleted) -> state.remove(change.key)
            result.applied -> state[change.key]?.let { old ->
                state[change.key] = old.copy(
                    folder = change.filed.let { if (it != null) it.folder else old.folder },
                    favorite = change.favorite ?: old.favorite,
                    offloaded = change.offloaded || old.offloaded,
                    // Stays unsure unless both folder and favorite were sent.
                    unsure = old.unsure && (change.filed == null || change.favorite == null),
                )
            }
        }
        is Change.FolderMove -> if (result.applied) {
            for ((key, old) in state) {
                val folder = old.folder ?: continue
                if (folder == change.from || folder.isBelow(change.from)) {
                    state[key] = old.copy(folder = change.to + folder.removePrefix(change.from))
                }
            }
        }
        is Change.FolderCreate, is Change.FolderDelete ->
            Unit // nothing in the record changes
    }
    return state
}

/**
 * Records the uploaded [items] the server [answered] for, taking their size,
 * modification time and sound flag from the phone.
 */
fun Map<String, SentItem>.recording(
    answered: Map<String, Answered>,
    items: Collection<LocalItem>,
): Map<String, SentItem> {
    if (answered.isEmpty()) return this
    val state = toMutableMap()
    for (item in items) {
        val how = answered[item.key] ?: continue
        val old = state[item.key]
        state[item.key] = when (how) {
            Answered.COMMITTED -> SentItem(item.envelope.folder, item.envelope.favorite == true, item.size, item.modifiedAt, false, false, item.sound)
            // Keeps the favorite and unsure flag already recorded.
            Answered.LINKED -> {
                val unsure = old?.unsure ?: false
                SentItem(item.envelope.folder, old?.favorite ?: false, item.size, item.modifiedAt, false, unsure, item.sound)
            }
            Answered.KNOWN ->
                old?.copy(size = item.size, modifiedAt = item.modifiedAt, offloaded = false, sound = item.sound)
                    // No record yet: start one from what the phone sees, marked unsure.
                    ?: SentItem(item.envelope.folder, item.envelope.favorite == true, item.size, item.modifiedAt, false, true, item.sound)
        }
    }
    return state
}

/** Builds a sent record from what is on the phone, leaving out the [changed] keys. */
fun seed(
    phone: Map<String, OnPhone>,
    changed: Set<String>,
): Map<String, SentItem> {
    val rest = phone.filterKeys { it !in changed }
    return rest.mapValues { (_, local) ->
        SentItem(local.folder, local.favorite, local.size, local.modifiedAt, false, false, local.sound)
    }
}
