/*
 * Serializable result for one committed asset, with a status string; assetId and error default to
 * null when absent.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class CommitAnswer(
    val status: String,
    val assetId: String? = null,
    val error: ErrorBody? = null,
)
