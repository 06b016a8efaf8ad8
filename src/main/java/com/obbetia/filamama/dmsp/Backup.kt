package com.obbetia.filamama.dmsp

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Backs up local items to the server: asks the inventory what it already has, uploads the rest
 * (in one request when small, else in resumable appends) and commits them in batches.
 */
class Backup(
    private val connection: Connection,
    private val store: StateStore,
    private val listener: BackupListener = BackupListener { },
    private val concurrency: Int = 2,
    private val appendBytes: Long = APPEND_BYTES,
    /** Asked before an item's bytes are sent and at every piece boundary: `true` holds the item back. */
    private val holdBack: (LocalItem) -> Boolean = { false },
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Runs one backup over [items]. */
    suspend fun run(items: List<LocalItem>): BackupReport = Run(items).go()

    /** One run's mutable state and steps; see [Backup.run], the only thing that builds this. */
    private inner class Run(private val items: List<LocalItem>) {
        /** Set when the quota may not hold the run: uploads then open their handle before sending bytes. */
        @Volatile private var askFirst = false

        private var total = 0

        private val byKey = items.associateBy { it.key }
        private val known = AtomicInteger()
        private val linked = AtomicInteger()
        private val sent = AtomicInteger()
        private val committed = AtomicInteger()
        private val done = AtomicInteger()
        private val bytesSent = AtomicLong()
        private val bytesTotal = AtomicLong()
        private val failures = Collections.synchronizedList(mutableListOf<Failure>())
        private val left = Collections.synchronizedList(mutableListOf<String>())
        private val answered = ConcurrentHashMap<String, Answered>()

        /** The append size: the configured one, capped by the server's declared maximum. */
        private var pieceBytes = appendBytes

        private val uploads = ConcurrentHashMap<String, ItemUpload>()

        suspend fun go(): BackupReport {
            // Nothing here calls holdBack or opens an upload, so the server's limits apply to
            // every step below.
            val server = connection.capabilities()
            val limits = server.limits
            // A missing, zero or negative maximum leaves the configured size. Example: 64 MiB
            // configured and a 16 MiB maximum gives 16 MiB pieces.
            limits.maxAppendBytes?.takeIf { it > 0 }?.let { pieceBytes = min(appendBytes, it) }

            // Ceilings first: a file the server cannot take is reported and never asked about.
            val tooLarge = limits.maxResourceBytes?.let { max ->
                items.filter { it.size > max }.map { it.key }.toSet()
            } ?: emptySet()
            for (key in tooLarge) {
                // Too-large items are not settled: they never enter total or bytesTotal.
                failures.add(Failure(key, TOO_LARGE, "The server takes a file of at most ${limits.maxResourceBytes} bytes"))
            }
            // Pending records of files that changed or are now too large are dropped, and the
            // uploads they had opened are cancelled.
            val pending = store.read().pending
            // A record is kept only when its item is in this run with the same size and
            // modifiedAt. Records for keys absent from items are dropped too, since the null
            // comparison is not true.
            val unchanged = store.update { state ->
                state.copy(pending = state.pending.filterKeys { key ->
                    key !in tooLarge && byKey[key]?.let { live ->
                        live.size == state.pending[key]?.size && live.modifiedAt == state.pending[key]?.modifiedAt
                    } == true
                })
            }.pending.keys
            // Only dropped records are cancelled. Kept ones may resume their open upload.
            for ((key, file) in pending) if (key !in unchanged) file.upload?.let { cancel(it) }

            // Existence questions first: nothing already in the library may cost a byte.
            val ready = renewing(unchanged.toList(), limits)
            val remaining = items.filterNot { it.key in unchanged || it.key in tooLarge }
            val toSend = mutableListOf<LocalItem>()
            var inventoried = 0
            // chunked throws on a batch size of zero or less.
            for (batch in remaining.chunked(limits.inventoryBatch)) {
                val answers = inventory(batch.map { InventoryItem(it.key, it.size, it.modifiedAt) })
                for (answer in answers) when (answer.status) {
                    "known" -> {
                        known.incrementAndGet()
                        answered[answer.key] = Answered.KNOWN
                    }
                    "linked" -> {
                        linked.incrementAndGet()
                        answered[answer.key] = Answered.LINKED
                    }
                    "hash" -> toSend.add(byKey.getValue(answer.key))
                    else -> failures.add(Failure(answer.key, "unexpected", "The inventory answered ${answer.status} without a hash"))
                }
                inventoried += batch.size
                listener.progress(Progress(Phase.CHECKING, inventoried, remaining.size, 0))
            }

            // Known, linked, too-large and unexpected items stay out of total, so done counts only
            // items that go through the send path.
            total = ready.size + toSend.size
            bytesTotal.set(
                ready.sumOf { byKey.getValue(it).size } + toSend.sumOf { it.size },
            )
            // Quota is a courtesy (the authoritative check is 507 on commit): a run that may not
            // fit opens each upload before sending bytes.
            val quota = server.quota
            // Only a declared limit is compared. Without one, askFirst stays false.
            if (quota?.limitBytes != null && quota.usedBytes + bytesTotal.get() > quota.limitBytes) {
                askFirst = true
            }
            report() // the total is known before the first byte flies

            sendAndCommit(ready, limits)
            // Each batch is hashed, renewed, sent and committed before the next one is hashed.
            // Example: limits of 100 and 50 give batches of 25.
            val batches = toSend.chunked(min(CHUNK, min(limits.commitBatch, limits.inventoryBatch)))
            coroutineScope {
                for (batch in batches) {
                    val hashed = mutableListOf<String>()
                    for (item in batch) {
                        val outcome = try {
                            hash(item)
                        } catch (e: ItemReadException) {
                            // The item is already in bytesTotal, so fail takes its whole size back
                            // off.
                            fail(item.key, "unreadable", "The file could not be read: ${e.message}")
                            continue
                        }
                        val key = item.key
                        store.update { state ->
                            state.copy(pending = state.pending + (key to PendingFile(
                                sha256 = outcome.sha256,
                                length = outcome.length,
                                size = item.size,
                                modifiedAt = item.modifiedAt,
                                commitToken = null,
                                upload = null,
                                issuedAt = null,
                            )))
                        }
                        hashed.add(key)
                    }
                    val renewed = renewing(hashed, limits)
                    // Known, linked and unexpected answers to the hash leave the send path here,
                    // already counted in total and bytesTotal, so they are settled.
                    for (key in hashed - renewed.toSet()) settled(key, sent = false)
                    sendAndCommit(renewed, limits)
                }
            }

            return BackupReport(
                items.size, known.get(), linked.get(), sent.get(), committed.get(),
                bytesSent.get(), failures.toList(), answered.toMap(), quota, left.toList(),
            )
        }

        private fun report() = listener.progress(
            Progress(Phase.BACKING_UP, done.get(), total, bytesSent.get(), bytesTotal.get()),
        )

        /** An item left the run: one that was not sent takes its unsent bytes off the total. */
        fun settled(key: String, sent: Boolean) {
            // Example: size 100, resumed at first = 30, confirmed = 50. holds already took 30 off,
            // leaving 70. This takes off 100 − 80 = 20, leaving 50, which is what bytesSent holds
            // for the item.
            if (!sent) bytesTotal.addAndGet(-((byKey[key]?.size ?: 0L) - (uploads[key]?.let { it.first + it.confirmed } ?: 0L)))
            done.incrementAndGet()
            report()
        }

        /** Records an item's failure and settles it. */
        fun fail(key: String, code: String, message: String) {
            // Must run before settled, so the report it makes no longer counts live bytes.
            unconfirmed(key)
            failures.add(Failure(key, code, message))
            settled(key, sent = false)
        }

        /** Records an item that was held back and settles it. */
        fun heldBack(key: String) {
            unconfirmed(key)
            left.add(key)
            settled(key, sent = false)
        }

        /** Takes back the bytes of an item that were sent but not confirmed. */
        private fun unconfirmed(key: String) {
            uploads[key]?.let {
                // Live bytes are already in bytesSent, so they come off it again.
                bytesSent.addAndGet(-it.live)
                it.live = 0
            }
        }

        /** Notes that the server holds [offset] bytes of the item. */
        private fun holds(key: String, offset: Long) {
            // The first call for a key fixes its starting offset. Bytes the server already held
            // from an earlier run leave the total and never count as sent.
            val upload = uploads.getOrPut(key) {
                bytesTotal.addAndGet(-offset)
                ItemUpload(offset)
            }
            val confirmed = offset - upload.first
            // Replaces the item's previous confirmed + live share with the new confirmed one.
            // Example: first 0, confirmed 10, live 5, server now holds 14: bytesSent changes by 14
            // − 10 − 5 = −1.
            bytesSent.addAndGet(confirmed - upload.confirmed - upload.live)
            upload.confirmed = confirmed
            upload.live = 0L
            report()
        }

        /** Counts bytes put on the wire that the server has not confirmed yet. */
        private fun sending(key: String, bytes: Long) {
            // upload calls holds before any bytes go out, so the entry exists here.
            val upload = uploads.getValue(key)
            upload.live += bytes
            bytesSent.addAndGet(bytes)
            report()
        }

        /**
         * Uploads [keys] with at most [concurrency] at a time, then commits them in batches in
         * the order given.
         */
        private suspend fun sendAndCommit(keys: List<String>, limits: Limits) {
            if (keys.isEmpty()) return
            val ready = Collections.synchronizedList(mutableListOf<Pair<String, String>>())
            // Each launched coroutine waits here, so no more than concurrency uploads are in
            // flight.
            val gate = Semaphore(concurrency)
            coroutineScope {
                for (key in keys) launch {
                    gate.withPermit {
                        try {
                            // Read fresh per item. getValue throws if the record was dropped
                            // meanwhile.
                            val resource = upload(byKey.getValue(key), store.read().pending.getValue(key))
                            if (resource == null) {
                                heldBack(key)
                            } else {
                                sent.incrementAndGet()
                                ready.add(key to resource)
                                settled(key, sent = true)
                            }
                        } catch (e: ItemReadException) {
                            fail(key, "unreadable", "The file could not be read: ${e.message}")
                        }
                    }
                }
            }
            val order = keys.withIndex().associate { (index, key) -> key to index }
            // Uploads finish in any order, but commits follow the order of keys.
            for (batch in ready.sortedBy { order[it.first] }.chunked(limits.commitBatch)) commit(batch)
        }

        /** Hashes one file on the IO dispatcher. */
        suspend fun hash(item: LocalItem): Hashed = withContext(Dispatchers.IO) { hashItem(item) }

        /**
         * Commits one batch. 200: the answer is per item. 507: the whole batch fails on quota and
         * the pending records stay.
         */
        private suspend fun commit(batch: List<Pair<String, String>>) {
            var attempt = 0
            while (true) {
                try {
                    val all = store.read().pending
                    // Re-read on every attempt, so a retry sends the commit tokens currently
                    // stored.
                    val assets = batch.map { (key, resource) ->
                        CommitAsset(
                            all.getValue(key).commitToken!!,
                            listOf(CommitResource("primary", resource)),
                            byKey.getValue(key).envelope,
                        )
                    }
                    connection.send(
                        "POST",
                        "/api/v1/backup/commit",
                        json(CommitRequest.serializer(), CommitRequest(assets)),
                    ).use { response ->
                        when (response.code) {
                            507 -> {
                                // committed is not raised and no record is dropped, so the items
                                // can be committed on a later run.
                                for ((key, _) in batch) failures.add(Failure(key, QUOTA_EXCEEDED, "The storage limit is reached"))
                            }
                            200 -> {
                                val text = response.body.string()
                                val answers = try {
                                    Wire.decodeFromString(CommitAnswers.serializer(), text).results
                                } catch (e: SerializationException) {
                                    throw ProtocolException(response.code, UNREADABLE_ANSWER,
                                        "The server's answer could not be read: ${e.message?.take(160)}", false)
                                } catch (e: IllegalArgumentException) {
                                    throw ProtocolException(response.code, UNREADABLE_ANSWER,
                                        "The server's answer could not be read: ${e.message?.take(160)}", false)
                                }
                                // Answers are matched to the batch by position. A count mismatch
                                // fails the whole batch before anything is recorded.
                                if (answers.size != batch.size)
                                    throw ProtocolException(200, "unexpected",
                                        "${batch.size} commits were sent and ${answers.size} answered", false)
                                val outcome = batch.map { it.first }.zip(answers)
                                val errors = outcome.filter { it.second.status != "committed" }
                                    .map { (key, answer) ->
                                        val error = answer.error ?: ErrorBody()
                                        Failure(key, error.code, error.message)
                                    }
                                val failedCodes = errors.associate { it.key to it.code }
                                val committedKeys = outcome.map { it.first }.filter { it !in failedCodes }.toSet()
                                // Committed records leave the store. After "unknown-upload" the
                                // upload location is cleared, so the next upload opens a new
                                // handle instead of resuming.
                                store.update { state ->
                                    state.copy(pending = (state.pending - committedKeys).mapValues { (key, file) ->
                                        when (failedCodes[key]) {
                                            UNKNOWN_COMMIT_TOKEN -> file.copy(issuedAt = null)
                                            UNKNOWN_UPLOAD -> file.copy(upload = null)
                                            else -> file
                                        }
                                    })
                                }
                                committed.addAndGet(outcome.size - errors.size)
                                failures.addAll(errors)
                                val failedKeys = errors.map { it.key }.toSet()
                                for ((key, _) in outcome) {
                                    if (key !in failedKeys) answered[key] = Answered.COMMITTED
                                }
                            }
                            else -> throw response.protocolError()
                        }
                    }
                    return
                } catch (e: IOException) {
                    // ItemReadException is not retried. Other IO errors are tried four times in
                    // all, 2 s, 4 s and 8 s apart. A server's Retry-After is used instead, capped
                    // at 30 s.
                    if (e is ItemReadException || attempt == RETRIES) throw e
                    val retryAfterMs = (e as? ServerBusyException)?.retryAfterMs
                    delay(retryAfterMs?.coerceAtMost(MAX_RETRY_WAIT_MS) ?: (RETRY_MS shl attempt))
                    attempt++
                }
            }
        }

        /** Drops an item's pending record. */
        internal fun forget(key: String) {
            store.update { state -> state.copy(pending = state.pending - key) }
        }

        /**
         * Sends one file, in one request when it is small, else in appends until the server has
         * all of it. Returns the upload's id, or `null` when the item is held back.
         */
        internal suspend fun upload(item: LocalItem, pending: PendingFile): String? {
            if (holdBack(item)) return null
            val length = pending.length
            // The hex SHA-256 is sent as the base64 of its bytes, wrapped in colons as a
            // structured-field byte sequence.
            val digest = "sha-256=:" +
                Base64.getEncoder().encodeToString(pending.sha256.hexToBytes()) + ":"
            val progress: (Long) -> Unit = { sending(item.key, it) }
            var url = pending.upload
            // A stored location the server answers 404 for gives null here, and a new handle is
            // opened.
            var at: Offset? = url?.let { offsetOf(it) }
            // Registers the item before any bytes go out. A resumed upload starts from the
            // server's offset.
            holds(item.key, at?.offset ?: 0L)

            // With 64 MiB pieces, files over 8 MiB are appended. A 4 MiB piece size lowers that to
            // 4 MiB. A file of exactly the threshold goes in one request.
            if (at != null || length > min(SINGLE_REQUEST_BYTES, pieceBytes) || askFirst) {
                // Resumed, large and ask-first uploads open the handle first and append in pieces.
                if (at == null) {
                    url = connection.send(
                        "POST",
                        "/api/v1/uploads",
                        ByteArray(0).toRequestBody(),
                        mapOf(
                            "Upload-Length" to length.toString(),
                            "Repr-Digest" to digest,
                            "Upload-Complete" to "?0",
                        ),
                    ).use { response ->
                        if (response.code != 201) throw response.protocolError()
                        // A 201 without a Location header throws.
                        response.header("Location")!!
                    }
                    // Stored right away, so an interrupted run can resume this handle.
                    keep(item.key, url)
                    at = Offset(0L, false)
                }
                val path = url!!
                // One append at a time; four refusals in a row end the upload.
                var rejections = 0
                while (!at!!.complete) {
                    // rejections counts only refusals in a row. Each 204 resets it.
                    if (rejections == 4) throw ProtocolException(409, "upload-stuck",
                        "The upload made no progress after four tries", true)
                    // A hold-back may cut at a piece boundary.
                    if (holdBack(item)) return null
                    val start = at!!.offset
                    // Example: 150 MiB with 64 MiB pieces gives 0–64, 64–128 and 128–150, the last
                    // marked complete.
                    val end = min(length, start + pieceBytes)
                    val last = end == length
                    connection.send(
                        "PATCH",
                        path,
                        ItemBody(item, start, end, PARTIAL_UPLOAD, progress),
                        mapOf(
                            "Upload-Offset" to start.toString(),
                            "Upload-Complete" to if (last) "?1" else "?0",
                        ),
                    ).use { response ->
                        if (response.code == 204) {
                            // The server's reported offset wins over the planned end.
                            at = Offset(response.header("Upload-Offset")?.toLongOrNull() ?: end, last)
                            rejections = 0
                        } else {
                            rejections++
                            if (response.code == 409 && response.header("Upload-Offset") != null) {
                                // A refused offset comes back with the server's one.
                                at = Offset(response.header("Upload-Offset")!!.toLong(), false)
                            } else {
                                val error = response.protocolError()
                                when (error.code) {
                                    "upload-busy" -> delay(1000L)
                                    "upload-complete" -> {}
                                    else -> throw error
                                }
                                // The upload is asked where it stands.
                                at = offsetOf(path)
                                    ?: throw ProtocolException(404, UNKNOWN_UPLOAD, "The upload is gone", true)
                            }
                        }
                    }
                    // Brings bytesSent back in line with what the server says it holds, after
                    // every response.
                    holds(item.key, at!!.offset)
                }
                // The upload id is the last path segment of the handle.
                return path.substringAfterLast('/')
            }

            // The whole file fits one request.
            return connection.send(
                "POST",
                "/api/v1/uploads",
                ItemBody(item, 0L, length, null, progress),
                mapOf(
                    "Upload-Length" to length.toString(),
                    "Repr-Digest" to digest,
                    "Upload-Complete" to "?1",
                ),
            ).use { response ->
                if (response.code != 201) throw response.protocolError()
                // The 201 confirms the whole file, so all its live bytes turn into confirmed ones.
                holds(item.key, length)
                val location = response.header("Location")!!
                keep(item.key, location)
                location.substringAfterLast('/')
            }
        }

        /** Remembers an opened upload in the item's pending record. */
        private fun keep(key: String, location: String) {
            store.update { state ->
                val file = state.pending[key] ?: return@update state
                state.copy(pending = state.pending + (key to file.copy(upload = location)))
            }
        }

        /** Cancels an open upload; only an authorization failure is an error. */
        private suspend fun cancel(path: String) {
            var attempt = 0
            while (true) {
                try {
                    // Any status but 401 and 403, including 404, counts as cancelled.
                    connection.send("DELETE", path).use { response ->
                        if (response.code == 401 || response.code == 403) throw response.protocolError()
                    }
                    return
                } catch (e: IOException) {
                    if (e is ItemReadException || attempt == RETRIES) throw e
                    val retryAfterMs = (e as? ServerBusyException)?.retryAfterMs
                    delay(retryAfterMs?.coerceAtMost(MAX_RETRY_WAIT_MS) ?: (RETRY_MS shl attempt))
                    attempt++
                }
            }
        }

        /** Asks whether a handle still stands, and for how much. */
        private suspend fun offsetOf(path: String): Offset? =
            connection.send("HEAD", path).use { response ->
                when (response.code) {
                    // A 204 without Upload-Offset throws.
                    204 -> Offset(
                        response.header("Upload-Offset")!!.toLong(),
                        response.header("Upload-Complete") == "?1",
                    )
                    404 -> null
                    else -> throw ProtocolException(response.code, "unexpected",
                        "HEAD on the upload failed", true)
                }
            }

        private suspend fun inventory(items: List<InventoryItem>): List<InventoryAnswer> {
            if (items.isEmpty()) return emptyList()
            var attempt = 0
            while (true) {
                try {
                    return connection.send(
                        "POST",
                        "/api/v1/backup/inventory",
                        json(InventoryRequest.serializer(), InventoryRequest(items)),
                    ).use { response ->
                        if (response.code != 200) throw response.protocolError()
                        val text = response.body.string()
                        try {
                            Wire.decodeFromString(InventoryAnswers.serializer(), text).results
                        } catch (e: SerializationException) {
                            throw ProtocolException(response.code, UNREADABLE_ANSWER,
                                "The server's answer could not be read: ${e.message?.take(160)}", false)
                        } catch (e: IllegalArgumentException) {
                            throw ProtocolException(response.code, UNREADABLE_ANSWER,
                                "The server's answer could not be read: ${e.message?.take(160)}", false)
                        }
                    }
                } catch (e: IOException) {
                    if (e is ItemReadException || attempt == RETRIES) throw e
                    val retryAfterMs = (e as? ServerBusyException)?.retryAfterMs
                    delay(retryAfterMs?.coerceAtMost(MAX_RETRY_WAIT_MS) ?: (RETRY_MS shl attempt))
                    attempt++
                }
            }
        }

        /**
         * Asks the inventory again, with the hash, for the keys whose commit token went stale:
         * fresh tokens are stored, known and linked files leave the pending records and their
         * open uploads are cancelled. Returns the keys that still need sending.
         */
        private suspend fun renewing(keys: List<String>, limits: Limits): List<String> {
            val all = store.read().pending
            // The TTL is in seconds and compared in milliseconds.
            val due = keys.filter { tokenStale(all.getValue(it).issuedAt, limits.uploadTtlSeconds * 1_000L, now()) }
            val renewed = mutableSetOf<String>()
            for (batch in due.chunked(limits.inventoryBatch)) {
                val items = batch.map { key ->
                    val live = byKey.getValue(key)
                    val pending = all.getValue(key)
                    InventoryItem(key, live.size, live.modifiedAt, live.envelope.folder,
                        listOf(ResourceHash("primary", pending.sha256, pending.length)))
                }
                val answers = inventory(items)
                val at = now()
                // A "send" answer without a commit token throws.
                val fresh = answers.filter { it.status == "send" }.associate { it.key to it.commitToken!! }
                val settled = answers.filter { it.status == "known" || it.status == "linked" }.map { it.key }.toSet()
                // The stored issue time is taken after the answer arrives.
                store.update { state ->
                    state.copy(pending = state.pending.filterKeys { it !in settled }.mapValues { (key, file) ->
                        fresh[key]?.let { file.copy(commitToken = it, issuedAt = at) } ?: file
                    })
                }
                for (answer in answers) {
                    when (answer.status) {
                        "known" -> { known.incrementAndGet(); answered[answer.key] = Answered.KNOWN }
                        "linked" -> { linked.incrementAndGet(); answered[answer.key] = Answered.LINKED }
                        "send" -> {}
                        else -> failures.add(Failure(answer.key, "unexpected", "The inventory answered ${answer.status} to a hash"))
                    }
                }
                // Known, linked and unexpected answers leave the result. Keys answered "send", not
                // yet stale or not answered stay in it.
                renewed.addAll(answers.filter { it.status != "send" }.map { it.key })
                // Uses the snapshot read above, because the update just removed these records.
                for (key in settled) all.getValue(key).upload?.let { cancel(it) }
            }
            // Keeps the input order, which sendAndCommit then commits in.
            return keys.filterNot { it in renewed }
        }
    }

    /** Reads [item] through for its SHA-256 and length; a failed read is an [ItemReadException]. */
    private fun hashItem(item: LocalItem): Hashed = try {
        item.open().use { sha256(it) }.let { (sha256, length) -> Hashed(item, sha256, length) }
    } catch (e: IOException) {
        throw ItemReadException(item.key, e)
    }
}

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
        if (response.code != 200) throw response.protocolError()
        val text = response.body.string()
        val answer = try {
            Wire.decodeFromString<SessionAnswer>(text)
        } catch (e: SerializationException) {
            // The parser message is cut to 160 characters so a long answer cannot swamp the error.
            throw ProtocolException(
                response.code,
                UNREADABLE_ANSWER,
                "The server's answer could not be read: ${e.message?.take(160)}",
                false
            )
        } catch (e: IllegalArgumentException) {
            throw ProtocolException(
                response.code,
                UNREADABLE_ANSWER,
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
