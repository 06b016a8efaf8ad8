package com.obbetia.filamama.dmsp

/** What the server handed over. */
sealed interface AppFetch {
    /** File saved; [etag] is the ETag of this copy, if the server sent one. */
    data class Fetched(val etag: String?) : AppFetch

    /** The device says nothing changed; the copy held is still the last one. */
    data object Unchanged : AppFetch

    /** No app published for this device; not an error, there is no file to fetch. */
    data object None : AppFetch
}
