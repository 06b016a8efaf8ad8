package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.ClientInfo
import kotlinx.serialization.Serializable

/**
 * Everything the app remembers on this device.
 */
@Serializable
data class LocalState(
    val settings: Settings = Settings(),
    val marks: Map<String, VolumeMark> = emptyMap(),
    /** Same shape as [marks], kept as its own map. */
    val soundMarks: Map<String, VolumeMark> = emptyMap(),
    val lastRun: LastRun? = null,
    /** What the last runs amounted to, newest first. */
    val runs: List<LastRun> = emptyList(),
    val backedUpAt: Long? = null,
    /** When a run last held back and asked for Wi-Fi. */
    val heldBackAt: Long? = null,
    val onboarded: Boolean = false,
    /** Capability handshake result, cached. */
    val features: List<String>? = null,
    /** The identity the cached [features] answer them for. */
    val featuresFor: ClientInfo? = null,
    /** Set when the user stops a run. */
    val paused: Boolean = false,
    /** When this phone was paired, epoch millis. Null until then. */
    val pairedAt: Long? = null,
    /** The outcome the user was last alerted about. */
    val alerted: Outcome? = null,
    /** When the user was last alerted that the server had gone quiet. */
    val staleAlertedAt: Long? = null,
    /** A newer published build. Null until a check has found one. */
    val update: AvailableUpdate? = null,
    /** The ETag of the last answer, so the next check can ask whether anything has changed. */
    val updateEtag: String? = null,
    /** When the update check last got an answer, epoch millis. */
    val updateCheckedAt: Long? = null,
    /** The newest version already put in front of the user. */
    val updateNotified: Long? = null,
    /** Coverage computed on this phone. */
    val coverage: Coverage? = null,
    /** The items the last run could not back up. Capped where it is written. */
    val failedItems: List<FailedItem> = emptyList(),
) {
    /**
     * Sets the pause flag and records a STOPPED run in one copy, so the returned state always
     * carries both.
     */
    fun stopping(at: Long) = copy(paused = true)
        .recording(LastRun(at, Outcome.STOPPED))

    fun recording(run: LastRun): LocalState {
        // A run that sent nothing and matches the newest one replaces it instead of stacking up.
        val duplicate = runs.firstOrNull()?.let {
            // Both runs must have sent nothing; a run that sent anything always stacks, even if
            // every other field matches.
            it.outcome == run.outcome && it.sent == 0 && run.sent == 0 &&
                it.failed == run.failed && it.waiting == run.waiting &&
                it.detail == run.detail && it.code == run.code
        } == true
        // Only the newest entry is compared, so an identical run further back still stacks.
        val trimmed = if (duplicate) runs.drop(1) else runs
        // Newest goes first and the oldest falls off: with 50 runs held, a new non-duplicate drops
        // the 50th. After this, lastRun is always the head of runs.
        return copy(lastRun = run, runs = (listOf(run) + trimmed).take(MAX_RUNS))
    }

    /**
     * Un-pair: forget everything tied to the server, keeping the settings, onboarding and
     * update notices.
     */
    fun forgettingServer() = copy(
        marks = emptyMap(),
        soundMarks = emptyMap(),
        lastRun = null,
        runs = emptyList(),
        backedUpAt = null,
        heldBackAt = null,
        features = null,
        featuresFor = null,
        paused = false,
        pairedAt = null,
        alerted = null,
        staleAlertedAt = null,
        updateEtag = null,
        updateCheckedAt = null,
        coverage = null,
        failedItems = emptyList(),
    )

    /**
     * A null count keeps the previous coverage. A failure list of 130 items is cut to its first
     * 100.
     */
    fun recording(run: LastRun, counted: Coverage?, failed: List<FailedItem>?): LocalState {
        // Built on the single-argument form, so the duplicate collapse and the run cap apply here
        // too.
        return recording(run).copy(
            coverage = counted ?: coverage,
            failedItems = when (run.outcome) {
                // A clean run clears what was short: nothing to retry is nothing to say.
                Outcome.DONE, Outcome.UP_TO_DATE, Outcome.WAITING_FOR_WIFI -> emptyList()
                // Any other outcome keeps the previous list unless a new one was given.
                else -> failed?.take(MAX_FAILED) ?: failedItems
            },
        )
    }

    companion object {
        /** Cap for [failedItems]. */
        const val MAX_FAILED = 100

        /** Cap for [runs]. */
        const val MAX_RUNS = 50
    }
}
