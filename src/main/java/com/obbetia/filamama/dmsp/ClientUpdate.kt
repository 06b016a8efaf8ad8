package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/**
 * A client update payload: the declared client and (optionally) a hardware
 * identifier to associate with it.
 */
@Serializable
data class ClientUpdate(
    val client: ClientInfo,
    val hardwareId: String? = null,
) {
    // The hardware identifier does not appear in the string representation.
    override fun toString(): String = "ClientUpdate(client=$client)"
}
