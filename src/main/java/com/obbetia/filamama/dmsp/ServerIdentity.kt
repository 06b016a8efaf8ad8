package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The identity of a server: the fingerprint of its key and the origins to reach
 * it at, in the order they are tried.
 *
 * [publicNames] defaults to true, so a stored identity without it decodes as true.
 */
@Serializable
data class ServerIdentity(
    val origins: List<String>,
    val fingerprint: String,
    val publicNames: Boolean = true
) {
    /**
     * Fold in an origin this server just answered from: it goes first, duplicates
     * are dropped, and of the raw addresses only the first three are kept.
     */
    fun remembering(answered: String): ServerIdentity {
        var addresses = 0
        // Duplicates go before the count, so a repeated address uses one slot; `&&` counts
        // addresses only. Answered plus three stored addresses drops the last stored one.
        val kept = (listOf(answered) + origins).distinct().filter { origin ->
            !(isAddress(origin.toHttpUrl().host) && ++addresses > KEPT_ADDRESSES)
        }
        return copy(origins = kept)
    }

    private companion object {
        const val KEPT_ADDRESSES = 3
    }
}
