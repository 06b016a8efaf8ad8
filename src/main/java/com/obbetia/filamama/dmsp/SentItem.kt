package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/**
 * What is recorded about an item that has been sent. Every field is optional.
 * Null fields are left out of the encoded form; the false flags are written.
 */
@Serializable
data class SentItem(
    val folder: String? = null,
    val favorite: Boolean = false,
    val size: Long? = null,
    val modifiedAt: String? = null,
    val offloaded: Boolean = false,
    val unsure: Boolean = false,
    val sound: Boolean = false,
)
