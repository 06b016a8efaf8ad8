/*
 * Serializable pair of required strings, role and uploadId, with no defaults.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class CommitResource(
    val role: String,
    val uploadId: String,
)
