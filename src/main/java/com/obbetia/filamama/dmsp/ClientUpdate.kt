package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/**
 * Paquet de mise à jour client : le client déclaré et (optionnellement)
 * un identifiant matériel à associer.
 */
@Serializable
data class ClientUpdate(
    val client: ClientInfo,
    val hardwareId: String? = null,
) {
    // L'identifiant matériel n'apparaît pas dans la représentation textuelle.
    override fun toString(): String = "ClientUpdate(client=$client)"
}
