/*
 * Serializable outcome of one change: a required status string plus optional details that stay
 * null unless set, with two flags derived from the status.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/** Result of applying one change. */
@Serializable
data class ChangeResult(
    val status: String,
    val key: String? = null,
    val op: String? = null,
    val assetId: String? = null,
    val trashed: Boolean? = null,
    val offloaded: Boolean? = null,
    val restored: Boolean? = null,
    val folders: Int? = null,
    val assets: Int? = null,
    val created: Boolean? = null,
    val removed: Int? = null
) {
    /**
     * True only for the exact, case-sensitive status "applied".
     */
    val applied: Boolean get() = status == "applied"
    /**
     * Any status other than "applied" or "not-found" leaves both flags false.
     */
    val unknown: Boolean get() = status == "not-found"
}
