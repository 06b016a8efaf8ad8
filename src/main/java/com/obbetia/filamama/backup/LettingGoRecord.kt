package com.obbetia.filamama.backup

/**
 * Let go of the offered selection's keys in the sent record.
 */
internal class LettingGoRecord(private val model: AppViewModel, private val offer: FreeStep.Offer) {
    /**
     * Lets go of every offered key, not just those a run confirmed.
     */
    suspend fun execute(): SentRecord = model.app.sent.update { it.lettingGo(offer.selection.keys) }
}
