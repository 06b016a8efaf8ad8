/*
 * Serializable result for one key: a status string and an optional commit token, null when absent.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class InventoryAnswer(
    val key: String,
    val status: String,
    val commitToken: String? = null,
)
