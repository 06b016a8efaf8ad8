package com.obbetia.filamama.backup

import android.provider.MediaStore
import com.obbetia.filamama.dmsp.Changes
import com.obbetia.filamama.dmsp.Connection
import com.obbetia.filamama.dmsp.DeviceCredentials
import com.obbetia.filamama.dmsp.OFFLOAD
import com.obbetia.filamama.dmsp.ServerIdentity
import kotlinx.coroutines.sync.withLock

/**
 * Free the offered selection in one connection: confirm which items the server holds,
 * have it offload them, re-check them on the device and build the trash request for
 * the ones that still match.
 */
internal class FreeUpRun(
    private val model: AppViewModel,
    private val identity: ServerIdentity,
    private val credentials: DeviceCredentials,
    private val offer: FreeStep.Offer,
) {
    /**
     * Runs share one lock, so a second run waits until the first has finished and its connection
     * is closed.
     */
    suspend fun execute(): FreeStep = oneRunAtATime.withLock {
        val homeOnly = model.app.local.state.value.settings.homeOnly
        Connection(identity, credentials.token, { Discovery.find(model.app) }, directOnly = homeOnly).use { connection ->
            connection.ready()
            val changes = Changes(connection)
            val features = changes.features()
            // Stores the fresh feature list so LookForSpace can judge capability without
            // connecting.
            model.app.local.update { it.copy(features = features) }
            if (!features.contains(OFFLOAD)) return@withLock FreeStep.Unavailable

            val record = model.app.sent.read().of(credentials.id) ?: emptyMap()
            // An item is confirmed only if the record has it, not yet offloaded, with the same
            // size and modification time.
            val confirmed = wholly(offer.selection.items) { item ->
                val row = record[item.key] ?: return@wholly false
                !row.offloaded && row.size == item.size && row.modifiedAt == item.modifiedAt
            }
            val confirmedKeys = confirmed.map { it.key }

            // Ask the server to offload the confirmed items; the keys it reports back are the ones told.
            val told = offload(confirmedKeys, System.currentTimeMillis(), model.app.sent::update, changes::send)

            // Re-check what's actually on the device now.
            val toldKeys = told.toSet()
            val library = MediaLibrary(model.app, false)
            val onDevice = library.find(toldKeys).associateBy { it.key }
            // Verified items were reported back by the server and are still on the device,
            // unchanged.
            val verified = wholly(confirmed) { item ->
                val current = onDevice[item.key]
                toldKeys.contains(item.key) && current != null &&
                    current.size == item.size && current.modifiedAt == item.modifiedAt
            }
            // Confirmed keys that failed the re-check are let go in the record.
            val unverified = confirmedKeys - verified.map { it.key }.toSet()
            if (unverified.isNotEmpty()) model.app.sent.update { it.lettingGo(unverified) }

            if (verified.isEmpty()) return@withLock FreeStep.Nothing(offer.keepDays)
            FreeStep.Trash(
                request = MediaStore.createTrashRequest(model.app.contentResolver, verified.map { library.uriOf(it) }, true).intentSender,
                selection = Selection(verified, verified.sumOf { it.size }, offer.selection.more),
            )
        }
    }
}
