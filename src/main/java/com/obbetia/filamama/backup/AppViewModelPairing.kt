package com.obbetia.filamama.backup

import java.util.concurrent.CancellationException

/** Runs a pairing move, turning any failure other than cancellation into a
 *  `Failed` step with the screen's message. */
internal suspend fun AppViewModel.pairing(work: suspend () -> Unit) {
    try {
        work()
    } catch (e: CancellationException) {
        // Cancellation is not a failure.
        throw e
    } catch (e: Exception) {
        // Exceptions thrown by work end here as a Failed step; Errors still propagate.
        step.value = PairingStep.Failed(explain(e))
    }
}
