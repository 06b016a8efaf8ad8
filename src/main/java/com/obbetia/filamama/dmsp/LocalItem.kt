package com.obbetia.filamama.dmsp

import java.io.InputStream

/**
 * Each open() returns a new stream, so every caller closes its own.
 */
interface LocalItem {
    /** The item's key. */
    val key: String
    /** The content address and the size, as far as this folder has read them. */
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
