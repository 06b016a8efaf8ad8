package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.JsonFileStore

/** Referência a [JsonFileStore.update] para o registro de envios. */
internal class FreeUpStoreUpdate(private val store: JsonFileStore<SentRecord>) {
    /**
     * Returns the record that store.update yields after applying transform.
     */
    operator fun invoke(transform: (SentRecord) -> SentRecord): SentRecord =
        store.update(transform)
}
