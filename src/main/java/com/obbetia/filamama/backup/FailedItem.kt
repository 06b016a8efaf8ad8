/*
 * Serializable record of one failure, where name and folder may be null but code and message are
 * required.
 */
package com.obbetia.filamama.backup

import kotlinx.serialization.Serializable

@Serializable
data class FailedItem(
    val name: String?,
    val folder: String?,
    val code: String,
    val message: String,
)
