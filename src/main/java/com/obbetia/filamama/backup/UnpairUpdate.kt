package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.ClientState

/**
 * Vergeet de server: verzonden bijhouding en clientstatus terug naar leeg,
 * en de lokale staat zonder server.
 */
suspend fun unpairUpdate(model: AppViewModel): LocalState {
    model.app.sent.update { SentRecord() }
    model.app.client.update { ClientState() }
    // Local state is updated last, and its new value is returned.
    return model.app.local.update { it.forgettingServer() }
}
