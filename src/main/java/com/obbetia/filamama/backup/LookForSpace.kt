package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.DeviceCredentials
import com.obbetia.filamama.dmsp.OFFLOAD

/**
 * Work out what "Look for space" would clear, from the cached features and the sent record.
 */
internal class LookForSpace(
    private val model: AppViewModel,
    private val device: DeviceCredentials,
) {
    suspend fun execute(): FreeStep {
        // Reads cached state only; features that were never stored are null and count as
        // unavailable.
        val ours = model.app.local.state.value
        // Capability comes from the cached feature list; without it nothing is offered.
        if (ours.features?.contains(OFFLOAD) != true) return FreeStep.Unavailable
        val keepDays = ours.settings.keepDays
        val record = model.app.sent.read().of(device.id) ?: emptyMap()
        // Without full media access the device can't be checked, so nothing is selected.
        val held = if (Permissions.canReadMedia(model.app) && !Permissions.onlyPicked(model.app)) {
            MediaLibrary(model.app, false).listing().held
        } else {
            emptyList()
        }
        val selection = select(
            held = held,
            record = record,
            nowMs = System.currentTimeMillis(),
            keepDays = keepDays,
            inFlight = model.app.client.read().pending.keys,
        )
        // An empty selection, including when media access is missing, yields Nothing rather than
        // an empty Offer.
        return if (selection.items.isEmpty()) FreeStep.Nothing(keepDays)
        else FreeStep.Offer(selection = selection, keepDays = keepDays)
    }
}
