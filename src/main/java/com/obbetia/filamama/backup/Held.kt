package com.obbetia.filamama.backup

/**
 * Something that is safe to give back, with what the freeing screen needs to show it.
 */
data class Held(
    val key: String,
    val folder: String?,
    val favorite: Boolean,
    val size: Long,
    /** The raw modifiedAt as it sits in the manifest. */
    val modifiedAt: String,
    val takenMs: Long?,
    val modifiedMs: Long,
    val name: String?,
    val kind: Kind,
) {

    /** The date taken when known, otherwise the date modified. */
    val datedMs: Long get() = takenMs ?: modifiedMs
}
