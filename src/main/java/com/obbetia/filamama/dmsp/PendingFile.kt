package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/** A pending file entry; [upload] and [issuedAt] are optional. */
@Serializable
data class PendingFile(
    val size: Long,
    val modifiedAt: String,
    val sha256: String,
    val length: Long,
    val commitToken: String?,
    val upload: String? = null,
    val issuedAt: Long? = null,
)
