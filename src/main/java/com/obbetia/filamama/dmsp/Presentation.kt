package com.obbetia.filamama.dmsp

/**
 * How this client presents itself to the server.
 *
 * The icon hash is compared to what the server reported having.
 */
class Presentation(client: ClientInfo, val icon: AppIcon?) {
    /**
     * The identity to register, with its icon hash set, or absent when there is
     * no icon.
     */
    val client: ClientInfo = client.copy(iconSha256 = icon?.sha256)

    /**
     * Whether the server has to be told who this client is: nothing is held yet,
     * the app differs, or the held icon hash differs from this icon's.
     */
    fun outdated(held: ClientInfo?): Boolean = when {
        // Nothing held means the server has not been told yet, so this always registers.
        held == null -> true
        !held.sameAppAs(client) -> true
        // With no icon, whatever hash the server holds is left as it is, so a missing icon never
        // by itself makes the identity outdated.
        icon != null && held.iconSha256 != icon.sha256 -> true
        else -> false
    }

    /**
     * Whether the pull has to carry something the server does not yet have: an
     * identity that changed, or a sendable hardware id not offered yet.
     */
    fun due(held: ClientInfo?, hardwareId: String?, hardwareIdOffered: Boolean): Boolean =
        outdated(held) ||
            sendableHardwareId(hardwareId) != null && !hardwareIdOffered
}
