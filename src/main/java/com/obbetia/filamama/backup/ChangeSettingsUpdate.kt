package com.obbetia.filamama.backup

/**
 * Applies the change to the settings kept in the local state and returns the
 * updated state.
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
