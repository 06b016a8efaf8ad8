package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.ClientState

/**
 * Forgets the server: the sent record and the client state back to empty,
 * and the local state without the server.
 */
suspend fun unpairUpdate(model: AppViewModel): LocalState {
    model.app.sent.update { SentRecord() }
    model.app.client.update { ClientState() }
    // Local state is updated last, and its new value is returned.
    return model.app.local.update { it.forgettingServer() }
}
