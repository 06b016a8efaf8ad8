package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.Quota

/**
 * What the Backup screen shows, kept free of UI so it can be tested on its own.
 *
 * There's only ever one button up top: Back up, Back up quietly, Resume or Stop, depending on
 * what last happened.
 */
object BackupFace {

    /** What the single button up top does. */
    enum class Action { BACK_UP, BACK_UP_QUIETLY, RESUME, STOP }

    /** Outcomes after which the count is beside the point, so it isn't shown. */
    private val COUNT_BESIDE_THE_POINT = setOf(
        Outcome.REMOVED,
        Outcome.OTHER_SERVER,
        Outcome.NO_PERMISSION,
    )

    /**
     * Whether the hero should show "X of Y" at all.
     *
     * Not while a run is going, not before this device holds anything, and not after an outcome
     * that makes the count beside the point.
     */
    fun showsCount(local: LocalState, runState: RunState): Boolean {
        val coverage = local.coverage ?: return false
        if (runState == RunState.RUNNING) return false
        // With zero held, countsAll would read 0 == 0 as everything, so the count is hidden.
        if (coverage.held <= 0) return false
        // With no last run the outcome is null, which is not in the set, so the count shows.
        return local.lastRun?.outcome !in COUNT_BESIDE_THE_POINT
    }

    /** The whole button row: one thing, whatever just happened; `null` for no button. */
    fun action(local: LocalState, runState: RunState): Action? {
        // Any state other than idle gives Stop. This is checked before paused so a going run can
        // always be stopped.
        if (runState != RunState.IDLE) return Action.STOP
        if (local.paused) return Action.RESUME
        val last = local.lastRun ?: return Action.BACK_UP
        // This `when` has no else, so every new Outcome must be placed in one of these branches.
        return when (last.outcome) {
            Outcome.DONE, Outcome.UP_TO_DATE, Outcome.WAITING_FOR_WIFI, Outcome.NOT_HOME,
            Outcome.FULL, Outcome.OTHER_SERVER, Outcome.NO_PERMISSION,
            ->
                Action.BACK_UP_QUIETLY
            Outcome.SOME_FAILED, Outcome.FAILED, Outcome.CONNECTION_LOST, Outcome.STOPPED ->
                Action.BACK_UP
            // After REMOVED there is no button at all.
            Outcome.REMOVED -> null
        }
    }

    /** The most recent run that actually sent anything — `null` until there has been one. */
    fun lastSent(local: LocalState): LastRun? =
        local.runs.firstOrNull { it.sent > 0 }
            ?: local.lastRun?.takeIf { it.sent > 0 }

    /** Whether everything this device holds is in Filamama. */
    fun countsAll(coverage: Coverage): Boolean = coverage.inFilamama == coverage.held

    /** Why nothing is happening on its own: waiting for Wi-Fi or for any connection. */
    fun waitingBody(settings: Settings): Int = when (settings.onMobileData) {
        // Only NOTHING waits for Wi-Fi. Every other setting waits for any connection.
        MobileData.NOTHING -> R.string.hero_waiting_wifi
        else -> R.string.hero_waiting_online
    }

    /** Why a run didn't go ahead at all. */
    fun notReached(settings: Settings): Pair<Int, Int> = if (settings.homeOnly) {
        R.string.hero_not_home to R.string.hero_not_home_body
    } else {
        R.string.hero_no_answer to R.string.hero_no_answer_body
    }

    /**
     * The quota line, if there is one worth reading: the use together with a cap that is set.
     * Otherwise nothing.
     */
    fun fullUse(quota: Quota?): Pair<Long, Long>? {
        if (quota == null) return null
        // A use without a cap gives no line.
        val limit = quota.limitBytes ?: return null
        return quota.usedBytes to limit
    }

    /** Whether the run row has anything to say beyond the result sentence — so the "why?" is
     * worth rendering at all. */
    fun saysWhy(run: LastRun): Boolean = run.detail != null || run.code != null

    /** The words for a failure code we know — `null` for anything we don't, so the raw text shows. */
    fun knownFailure(code: String?): Int? = when (code) {
        "upload-stuck" -> R.string.failure_stuck
        "length-mismatch", "digest-mismatch" -> R.string.failure_changed
        "unreadable" -> R.string.failure_unreadable
        "too-large" -> R.string.failure_too_large
        "quota-exceeded" -> R.string.failure_full
        else -> null
    }

    /**
     * What a failed photo says: the words when there are some, otherwise the detail or the code,
     * and the code in parentheses unless the text already is the code.
     */
    fun failureText(known: String?, detail: String?, code: String?): String {
        val text = known ?: detail ?: code ?: ""
        // The code is appended in parentheses only when it adds something. With known "Photo
        // changed" and code "digest-mismatch" this gives "Photo changed (digest-mismatch)". With
        // only code "too-large", the text is the code and shows once.
        return if (code != null && text != code) "$text ($code)" else text
    }
}
