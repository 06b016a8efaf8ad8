package com.obbetia.filamama.dmsp

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import okio.sink

/** Where the served APK is published. */
const val APP_PATH = "/apps/filamama-backup.apk"

/** The code for "this device has no app published". */
const val NO_APP = "no-app"

/**
 * Download the APK the device offers, into [into], which it replaces.
 *
 * The ETag returned in [AppFetch.Fetched] is the one to send as [etag] next time.
 *
 * @param etag the ETag of the copy held, sent in `If-None-Match`; a miss gets
 * the whole file again.
 * @param read called with the size of each chunk read off the wire; the bytes
 * are written to a temporary file beside [into] first, so the copy there is
 * complete or untouched, never partial.
 * @throws ProtocolException other than [NO_APP].
 * @throws ItemReadException at once, without retrying.
 * @throws IOException when the request still fails after three retries.
 * @throws AppWriteException when the disk cannot take the file or [into] was
 * not replaced.
 */
suspend fun Connection.fetchApp(etag: String?, into: File, read: (Long) -> Unit = {}): AppFetch {
    var attempt = 0
    while (true) {
        val failure = try {
            val response = send(
                "GET", APP_PATH,
                headers = if (etag != null) mapOf("If-None-Match" to etag) else emptyMap(),
            )
            response.use {
                return when (response.code) {
                    HttpURLConnection.HTTP_OK -> withContext(Dispatchers.IO) {
                        val staging = File(into.parentFile, "${into.name}.part")
                        try {
                            val source = response.body.source()
                            staging.writing().buffer().use { sink ->
                                while (true) {
                                    // Lets cancellation stop a long download between chunks; the
                                    // finally below then removes the part file.
                                    ensureActive()
                                    val n = source.read(sink.buffer, CHUNK)
                                    if (n < 0) break
                                    // Pushes full segments to disk on each turn, so memory holds
                                    // about one chunk rather than the whole APK.
                                    sink.emitCompleteSegments()
                                    read(n)
                                }
                            }
                            // AppWriteException is not an IOException, so disk failures skip the
                            // retry loop.
                            if (!staging.renameTo(into)) {
                                throw AppWriteException(IOException("$staging could not be moved to $into"))
                            }
                        } finally {
                            // After a successful rename the part file is already gone and this
                            // does nothing; otherwise it drops the partial copy.
                            staging.delete()
                        }
                        AppFetch.Fetched(response.header("ETag"))
                    }
                    HttpURLConnection.HTTP_NOT_MODIFIED -> AppFetch.Unchanged
                    HttpURLConnection.HTTP_NOT_FOUND ->
                        response.protocolError().let {
                            if (it.code != NO_APP) throw it
                            AppFetch.None
                        }
                    else -> throw response.protocolError()
                }
            }
        } catch (e: IOException) {
            // Attempt counts from 0, so 3 means the first try plus three retries; an item read
            // failure is never retried.
            if (e is ItemReadException || attempt == RETRIES) throw e
            e
        }
        // A busy server says how long to wait, capped at 30 s; otherwise back
        // off exponentially.
        val waited = (failure as? ServerBusyException)?.retryAfterMs
        // Backoff doubles from 2 s, giving waits of 2, 4 and 8 s before retries one to three.
        delay(waited?.coerceAtMost(MAX_RETRY_WAIT_MS) ?: (RETRY_MS shl attempt))
        attempt++
    }
}

/** Bytes asked of the source per read. */
private const val CHUNK = 64 * 1024L

private fun File.writing(): Sink =
    onDisk { sink() }
        .let { out ->
            object : ForwardingSink(out) {
                override fun write(source: Buffer, byteCount: Long) = onDisk { super.write(source, byteCount) }
                override fun flush() = onDisk { super.flush() }
                override fun close() = onDisk { super.close() }
            }
        }

private inline fun <T> onDisk(block: () -> T): T =
    try {
        block()
    } catch (e: IOException) {
        // Disk errors are rewrapped so they are told apart from network IOExceptions and never
        // retried.
        throw AppWriteException(e)
    }
