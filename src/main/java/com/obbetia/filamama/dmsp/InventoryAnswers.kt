/*
 * Serializable wrapper that carries the per-key inventory answers as one list under results.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class InventoryAnswers(val results: List<InventoryAnswer>)
