/*
 * Serializable record of optional metadata whose fields all default to null when absent.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The mime property travels under the key mimeType.
 */
@Serializable
data class Envelope(
    val originalName: String? = null,
    @SerialName("mimeType") val mime: String? = null,
    val capturedAt: String? = null,
    val folder: String? = null,
    val favorite: Boolean? = null,
    val durationMs: Long? = null,
)
