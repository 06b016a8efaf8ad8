package com.obbetia.filamama.dmsp

import java.io.File

import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps the client's [ClientState] in a JSON file and exposes it as a [StateFlow].
 */
class FileStateStore(file: File) : StateStore {
    /**
     * The lambda supplies a default ClientState(); reads, updates and state all share this one
     * store.
     */
    private val json = JsonFileStore(file, ClientState.serializer()) { ClientState() }
    val state: StateFlow<ClientState> = json.state
    override fun read(): ClientState = json.read()
    override fun update(change: (ClientState) -> ClientState): ClientState = json.update(change)
}
