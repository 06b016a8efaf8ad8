/*
 * Serializable commit request that pairs a commit token with its list of resources and an Envelope
 * of metadata.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class CommitAsset(
    val commitToken: String,
    val resources: List<CommitResource>,
    val metadata: Envelope,
)
