package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.JsonFileStore

/** A reference to [JsonFileStore.update] for the sent record. */
internal class FreeUpStoreUpdate(private val store: JsonFileStore<SentRecord>) {
    /**
     * Returns the record that store.update yields after applying transform.
     */
    operator fun invoke(transform: (SentRecord) -> SentRecord): SentRecord =
        store.update(transform)
}
