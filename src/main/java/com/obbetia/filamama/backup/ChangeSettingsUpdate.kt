package com.obbetia.filamama.backup

/**
 * Aplica a mudança às configurações guardadas no estado local e devolve o
 * estado atualizado.
 */
internal class ChangeSettingsUpdate(
    private val model: AppViewModel,
    private val change: (Settings) -> Settings,
) {
    /**
     * Only settings is replaced; copy keeps every other field of the current state.
     */
    operator fun invoke(): LocalState =
        model.app.local.update { it.copy(settings = change(it.settings)) }
}
