/*
 * Describes one item by key, size and modification time, with an optional folder and resource
 * hashes that default to null.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class InventoryItem(
    val key: String,
    val size: Long,
    val modifiedAt: String,
    val folder: String? = null,
    val resources: List<ResourceHash>? = null,
)
