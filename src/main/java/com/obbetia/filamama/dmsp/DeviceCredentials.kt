/*
 * Bundles an id, a name and a token string into one serializable value.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCredentials(
    val id: String,
    val name: String,
    val token: String
)
