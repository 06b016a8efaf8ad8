/*
 * Wraps a list of InventoryItem entries in one serializable object.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class InventoryRequest(val items: List<InventoryItem>)
