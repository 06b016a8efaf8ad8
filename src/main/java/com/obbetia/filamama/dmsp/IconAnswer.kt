package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/** The icon's SHA-256, if any. */
@Serializable
data class IconAnswer(val iconSha256: String? = null)
