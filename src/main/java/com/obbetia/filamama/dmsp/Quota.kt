package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/** The account's storage usage. `limitBytes` is null when absent. */
@Serializable
data class Quota(
    val usedBytes: Long = 0,
    val limitBytes: Long? = null,
)
