/*
 * Keeps client state in memory only: read and update share one lock, so each change sees the
 * latest state.
 */
package com.obbetia.filamama.dmsp

class MemoryStateStore(initial: ClientState = ClientState()) : StateStore {
    private var state = initial
    @Synchronized override fun read(): ClientState = state
    @Synchronized override fun update(change: (ClientState) -> ClientState): ClientState {
        state = change(state); return state
    }
}
