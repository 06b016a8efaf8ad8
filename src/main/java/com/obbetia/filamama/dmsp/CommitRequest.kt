/*
 * Serializable wrapper that holds a list of CommitAsset entries.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class CommitRequest(val assets: List<CommitAsset>)
