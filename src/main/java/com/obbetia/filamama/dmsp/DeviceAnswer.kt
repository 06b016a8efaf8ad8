/*
 * Serializable record with a required id and name and an optional client.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAnswer(
    val id: String,
    val name: String,
    val client: ClientInfo? = null,
)
