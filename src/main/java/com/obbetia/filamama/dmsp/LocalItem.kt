package com.obbetia.filamama.dmsp

import java.io.InputStream

/**
 * Each open() returns a new stream, so every caller closes its own.
 */
interface LocalItem {
    /** The item's key. */
    val key: String
    /** The item's metadata (name, MIME type, capture time, folder, favorite, duration), sent with its commit. */
    val envelope: Envelope
    /** Advances when the content may have changed. */
    val modifiedAt: String
    /** The file's size in bytes. */
    val size: Long
    /** A fresh stream per call. */
    fun open(): InputStream
    /**
     * Whether the item is sound. The default judges by MIME; an implementation may
     * answer otherwise.
     */
    val sound: Boolean get() = isSound(envelope.mime)
}
