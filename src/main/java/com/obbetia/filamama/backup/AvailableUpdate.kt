package com.obbetia.filamama.backup

import kotlinx.serialization.Serializable

/** An app version that is available to install. */
@Serializable
data class AvailableUpdate(
    val versionName: String,
    val versionCode: Long,
)
