package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.Change
import com.obbetia.filamama.dmsp.ChangeResult
import com.obbetia.filamama.dmsp.Changes

/**
 * Wraps Changes.send; afterChunk gets changes paired with their results.
 */
internal class FreeUpChangesSend(private val changes: Changes) {
    suspend operator fun invoke(batch: List<Change>, afterChunk: (List<Pair<Change, ChangeResult>>) -> Unit) =
        changes.send(batch, afterChunk)
}
