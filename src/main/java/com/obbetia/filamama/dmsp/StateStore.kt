package com.obbetia.filamama.dmsp

/** Where the client's [ClientState] is kept between and during runs. */
interface StateStore {
    fun read(): ClientState
    fun update(change: (ClientState) -> ClientState): ClientState
}
