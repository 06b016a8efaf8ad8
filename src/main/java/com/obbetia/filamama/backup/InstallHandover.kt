package com.obbetia.filamama.backup

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Where the install handover is, shared as one state.
 */
class InstallHandover {

    /**
     * Changed only by compareAndSet or the reset in ended(), so two callers cannot both leave
     * IDLE.
     */
    private val current = MutableStateFlow(InstallStep.IDLE)

    /** Where the install is. */
    val step: StateFlow<InstallStep> = current.asStateFlow()

    /**
     * The handover begins.
     *
     * Refused unless the install is IDLE, so only one can run at a time.
     */
    fun begin(): Boolean = current.compareAndSet(InstallStep.IDLE, InstallStep.WRITING)

    /** Writing is done; now waiting on confirmation. */
    fun written() {
        // Does nothing unless WRITING, so a late call after ended() leaves IDLE alone.
        current.compareAndSet(InstallStep.WRITING, InstallStep.CONFIRMING)
    }

    /** The install is over, whatever step it was at. */
    fun ended() {
        current.value = InstallStep.IDLE
    }

    /** Back to IDLE if it was still waiting on confirmation. */
    fun resumed() {
        // A resume during WRITING leaves the handover running.
        current.compareAndSet(InstallStep.CONFIRMING, InstallStep.IDLE)
    }
}
