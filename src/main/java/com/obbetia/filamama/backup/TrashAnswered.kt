package com.obbetia.filamama.backup

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Verwerkt het antwoord op de prullenbakvraag. Met [done] tonen we wat er
 * vrijkwam en ronden we af; anders gaat de ronde verder, tenzij die
 * gepauzeerd is.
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
            // De stap staat al als klaar; een fout hier is niet fataal.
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
            // Niet fataal: de ronde staat toch gepauzeerd.
        }
    }
}
