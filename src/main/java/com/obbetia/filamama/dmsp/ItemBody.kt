package com.obbetia.filamama.dmsp

import java.io.EOFException
import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

/**
 * Streams bytes `[from, to)` of an item to the sink, counting as they go.
 */
internal class ItemBody(
    private val item: LocalItem,
    private val from: Long,
    private val to: Long,
    private val type: MediaType?,
    private val counted: (Long) -> Unit,
) : RequestBody() {
    override fun contentType() = type
    /**
     * Must match the bytes written; the copy loop throws rather than send fewer.
     */
    override fun contentLength() = to - from

    override fun writeTo(sink: BufferedSink) {
        val stream = reading { item.open() }
        stream.use { input ->
            var skipped = 0L
            while (skipped < from) {
                val n = reading { input.skip(from - skipped) }
                if (n > 0) {
                    skipped += n
                } else {
                    // skip() may return 0 before the end; a one-byte read
                    // tells whether the stream is really exhausted.
                    if (reading { input.read() } < 0) {
                        throw ItemReadException(item.key,
                            EOFException("It ended at $skipped bytes, before $from"))
                    }
                    skipped++
                }
            }
            val buf = ByteArray(64 * 1024)
            var left = to - from
            while (left > 0) {
                // Reads never exceed left, so nothing past to is sent; from 10 to 100010 takes
                // reads of 65536 then 34464.
                val n = reading { input.read(buf, 0, minOf(buf.size.toLong(), left).toInt()) }
                if (n < 0) {
                    throw ItemReadException(item.key,
                        EOFException("It ended at ${to - left} bytes, before $to"))
                }
                sink.write(buf, 0, n)
                left -= n
                // Progress counts only bytes already written to the sink.
                counted(n.toLong())
            }
        }
    }

    /**
     * Only item reads are wrapped with the key; sink write errors pass through unwrapped.
     */
    private inline fun <T> reading(block: () -> T): T = try {
        block()
    } catch (e: IOException) {
        throw ItemReadException(item.key, e)
    } catch (e: RuntimeException) {
        throw ItemReadException(item.key, e)
    }

    // The item's stream is read only once, so the body can't be replayed.
    override fun isOneShot() = true
}
