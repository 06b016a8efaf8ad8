package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.CLIENT_IDENTITY
import com.obbetia.filamama.dmsp.ClientInfo
import com.obbetia.filamama.dmsp.Presentation

/**
 * Whether this run contacts the server: always for work, otherwise depending on whether a
 * presentation is due and on the features the server announced.
 */
fun reachesServer(
    work: Boolean,
    presentation: Presentation,
    features: List<String>?,
    featuresFor: ClientInfo?,
    presented: ClientInfo?,
    hardwareId: String?,
    hardwareIdOffered: Boolean,
): Boolean {
    // Pending work always reaches the server, whatever the presentation or features say.
    if (work) return true
    // Computed up front because both branches below depend on it.
    val due = presentation.due(presented, hardwareId, hardwareIdOffered)
    // With features still null the server is reached even when no presentation is due.
    return when {
        // A server that knows client identities is reached exactly when a presentation is due.
        features?.contains(CLIENT_IDENTITY) == true -> due

        // Unknown features, or a due presentation for a client the features were not fetched for.
        else -> features == null || (due && featuresFor != presentation.client)
    }
}
