package com.obbetia.filamama.dmsp

import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer

/**
 * A state file kept in memory for reads, on disk for survival, and as a flow for observers.
 */
internal class JsonFileStore<T : Any>(
    private val file: File,
    private val serializer: KSerializer<T>,
    empty: () -> T,
) {

    /**
     * Runs during construction, so the disk is read once here; a missing, unreadable or
     * undecodable file starts the store empty.
     */
    private val current = MutableStateFlow(load(empty))

    /** What was last read from disk and not yet replaced. Does not read the disk again. */
    fun read(): T = current.value

    /** The file's current value as a flow. */
    val state: StateFlow<T> = current.asStateFlow()

    /**
     * Reads, changes, writes, publishes. This is the only place the file is written.
     *
     * It writes before it updates memory and the flow: a value that is visible has
     * already been written to disk.
     *
     * Returns the value that was written.
     */
    @Synchronized
    fun update(change: (T) -> T): T {
        // The change runs under the lock; if it throws, nothing is written or published.
        val next = change(current.value)
        try {
            // If the write fails, memory and the flow keep the old value.
            file.writeAtomically(Wire.encodeToString(serializer, next))
        } catch (cause: IOException) {
            throw StateWriteException(file, cause)
        }
        current.value = next
        return next
    }

    /**
     * A file that is missing or will not read comes back empty.
     */
    private fun load(empty: () -> T): T =
        if (!file.exists()) empty()
        else try {
            // Decoding errors from kotlinx.serialization are IllegalArgumentException subclasses,
            // so a corrupt file also reads as empty and is overwritten by the next update.
            Wire.decodeFromString(serializer, file.readText())
        } catch (_: IllegalArgumentException) {
            empty()
        } catch (_: IOException) {
            empty()
        }
}

/** Writes [text] to a temporary file beside this one, then renames it over this one in one step. */
private fun File.writeAtomically(text: String) {
    val temp = resolveSibling("$name.tmp")
    temp.writeText(text)
    if (!temp.renameTo(this)) throw IOException("$temp could not be moved to $this")
}
