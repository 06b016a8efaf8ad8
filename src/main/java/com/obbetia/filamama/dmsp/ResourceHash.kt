package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/** A resource's role together with its SHA-256 hash and size. */
@Serializable
data class ResourceHash(
    val role: String,
    val sha256: String,
    val size: Long,
)
