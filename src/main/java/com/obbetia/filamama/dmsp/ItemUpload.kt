package com.obbetia.filamama.dmsp

/**
 * Progress of one item's upload: [first] is the offset where this attempt
 * began, [confirmed] and [live] are offsets updated as the upload goes on.
 */
internal class ItemUpload(val first: Long) {
    /**
     * Volatile so updates are seen by readers on other threads without locking.
     */
    @Volatile var confirmed: Long = 0
    @Volatile var live: Long = 0
}
