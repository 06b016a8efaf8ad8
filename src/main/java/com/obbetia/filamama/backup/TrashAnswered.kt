package com.obbetia.filamama.backup

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles the answer to the request to move to the bin. With [done], what was
 * freed is shown and the freeing ends; otherwise backing up goes on, unless it
 * is paused.
 */
internal suspend fun trashAnswered(
    done: Boolean,
    model: AppViewModel,
    trash: FreeStep.Trash,
    keys: List<String>,
) {
    if (done) {
        // Set before finishing, so the count and bytes still show if finishing below fails.
        model.freeStep.value = FreeStep.Done(trash.selection.items.size, trash.selection.bytes)
        try {
            withContext(Dispatchers.IO) { model.tellTrashed(keys) }
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below does not swallow cancellation.
            throw e
        } catch (e: Exception) {
            // The step already shows as done; a failure here is not fatal.
        }
        return
    }

    // Not caught: if this throws, the step stays as it was and no run starts.
    withContext(Dispatchers.IO) { model.sentLettingGo(keys) }
    model.freeStep.value = FreeStep.Idle
    if (!model.local.value.paused) {
        model.startRun()
    } else {
        try {
            withContext(Dispatchers.IO) { model.tellPresent(keys) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Not fatal: backing up is paused anyway.
        }
    }
}
