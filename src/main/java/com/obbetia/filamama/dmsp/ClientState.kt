package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so ClientState() is the blank starting state, and serialized data
 * missing any field still decodes using that default.
 */
@Serializable
data class ClientState(
    /** The server's identity, `null` while it is unknown. */
    val server: ServerIdentity? = null,
    /** The device's credentials, `null` by default. */
    val device: DeviceCredentials? = null,
    /** The user name, `null` by default. */
    val username: String? = null,
    /** The record of pending files, keyed by file identifier. */
    val pending: Map<String, PendingFile> = emptyMap(),
    /** The client information last presented, `null` by default. */
    val presented: ClientInfo? = null,
    /** True if the hardware identifier has already been offered. */
    val hardwareIdOffered: Boolean = false,
)
