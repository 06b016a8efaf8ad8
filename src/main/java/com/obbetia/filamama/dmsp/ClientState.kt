package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so ClientState() is the blank starting state, and serialized data
 * missing any field still decodes using that default.
 */
@Serializable
data class ClientState(
    /** Identité du serveur, `null` tant qu'elle est inconnue. */
    val server: ServerIdentity? = null,
    /** Identifiants de l'appareil, `null` par défaut. */
    val device: DeviceCredentials? = null,
    /** Nom d'utilisateur, `null` par défaut. */
    val username: String? = null,
    /** Registre des fichiers en attente, indexé par identifiant de fichier. */
    val pending: Map<String, PendingFile> = emptyMap(),
    /** Dernières informations client présentées, `null` par défaut. */
    val presented: ClientInfo? = null,
    /** Vrai si l'identifiant matériel a déjà été proposé. */
    val hardwareIdOffered: Boolean = false,
)
