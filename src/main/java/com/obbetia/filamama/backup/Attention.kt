package com.obbetia.filamama.backup

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.obbetia.filamama.dmsp.QUOTA_EXCEEDED

import java.time.Duration

/**
 * Notices when a run runs into trouble, and when it has been quiet for too long.
 *
 * One notice per outcome: the same outcome stays silent, another one speaks.
 * Once a run gets through fine again, the notice is withdrawn.
 */
object Attention {
    const val CHANNEL = "problems"
    /**
     * Also the tap's request code, so it must differ from STALE_ID.
     */
    private const val ID = 2

    /** How long it may stay quiet before a notice says so. */
    val STALE_AFTER: Duration = Duration.ofDays(7)
    /**
     * Unique work name; schedule and cancel must use the same one.
     */
    private const val CHECK = "filamama-attention"
    private const val STALE_ID = 4

    /** Outcomes worth a notice. */
    private val TOLD = setOf(
        Outcome.REMOVED, Outcome.OTHER_SERVER,
        Outcome.NO_PERMISSION, Outcome.FULL,
    )

    /** Outcomes that withdraw the reminder about silence. */
    private val COMPLETE = setOf(
        Outcome.DONE, Outcome.UP_TO_DATE, Outcome.WAITING_FOR_WIFI,
    )

    /** Outcomes by which an earlier problem (other than a full disk) counts as mended. */
    private val GOT_THROUGH = setOf(
        Outcome.DONE, Outcome.SOME_FAILED, Outcome.FULL, Outcome.WAITING_FOR_WIFI,
    )

    fun createChannel(context: Context) {
        // Creating an existing channel again keeps the importance the user chose.
        val channel = NotificationChannel(
            CHANNEL,
            context.getString(R.string.channel_problems),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        context.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(channel)
    }

    fun after(context: Context, run: LastRun) {
        val app = context.app
        // Read once: takesDown and mends compare against this value, not the one updated below.
        val alerted = app.local.state.value.alerted

        // Withdraw the notices this outcome overtakes.
        val down = takesDown(run, alerted)
        if (Notice.PROBLEM in down) NotificationManagerCompat.from(context).cancel(ID)
        if (Notice.STALE in down) NotificationManagerCompat.from(context).cancel(STALE_ID)

        // Only the first matching branch runs. && binds tighter than ||, so UP_TO_DATE clears
        // everything only when NO_PERMISSION was alerted.
        when {
            // All is well: the remembered notices are forgotten.
            run.outcome == Outcome.DONE ||
                run.outcome == Outcome.UP_TO_DATE && alerted == Outcome.NO_PERMISSION -> {
                if (alerted != null || app.local.state.value.staleAlertedAt != null) {
                    app.local.update { it.copy(alerted = null, staleAlertedAt = null) }
                }
            }

            // Any other alert, such as FULL, stays remembered, because UP_TO_DATE does not mend
            // it.
            run.outcome == Outcome.UP_TO_DATE -> {
                // Up to date: the reminder about silence may come again later.
                if (app.local.state.value.staleAlertedAt != null) {
                    app.local.update { it.copy(staleAlertedAt = null) }
                }
            }

            // Reads the current state. Example: REMOVED was alerted and the run is FULL. takesDown
            // already cancelled the old notice, and this posts FULL under the same ID.
            tells(run.outcome, app.local.state.value) -> {
                app.local.update { it.copy(alerted = run.outcome) }
                notify(context, ID, problemTitle(context, run.outcome), problemBody(context, run.outcome))
            }

            // The earlier problem is mended: it may be notified again.
            mends(run, alerted) ->
                app.local.update { it.copy(alerted = null) }
        }
    }

    /** Which notices this run withdraws. */
    internal fun takesDown(run: LastRun, alerted: Outcome?): Set<Notice> = buildSet {
        // Same conditions as the first branch and mends in after, so withdrawn notices match
        // forgotten alerts.
        if (run.outcome == Outcome.DONE ||
            run.outcome == Outcome.UP_TO_DATE && alerted == Outcome.NO_PERMISSION ||
            mends(run, alerted)
        ) add(Notice.PROBLEM)

        // Withdrawn whatever was alerted.
        if (run.outcome in COMPLETE) add(Notice.STALE)
    }

    /** Whether this run mends the problem notified earlier, [alerted]. */
    internal fun mends(run: LastRun, alerted: Outcome?): Boolean = alerted != null &&
        run.outcome != alerted && when {
            // A full disk is mended only by these cases; UP_TO_DATE never mends it.
            alerted == Outcome.FULL -> when (run.outcome) {
                Outcome.DONE -> true
                // Only if the failure was not down to the quota.
                Outcome.SOME_FAILED -> run.code != QUOTA_EXCEEDED
                // Only if something was sent after all.
                Outcome.WAITING_FOR_WIFI -> run.sent > 0
                else -> false
            }
            else -> run.outcome in GOT_THROUGH ||
                run.outcome == Outcome.UP_TO_DATE && alerted == Outcome.NO_PERMISSION
        }

    /**
     * Whether such an outcome is worth a notice now. No repeats: the same
     * outcome does not notify again.
     */
    internal fun tells(outcome: Outcome, local: LocalState): Boolean =
        outcome in TOLD && local.alerted != outcome &&
            // No permission counts only once a backup has ever succeeded.
            (outcome != Outcome.NO_PERMISSION || local.backedUpAt != null)

    /**
     * Days of silence since the last sign of life, or `null` when there is
     * nothing to notify (yet), as with a paused run.
     */
    fun staleDays(local: LocalState, now: Long): Long? {
        if (local.paused) return null
        // Latest of backup or hold-back. Pairing, then the last run, count only when both are
        // null; with none of them it is never stale.
        val since = listOfNotNull(local.backedUpAt, local.heldBackAt).maxOrNull()
            ?: local.pairedAt
            ?: local.runs.lastOrNull()?.at
            ?: return null
        val limit = STALE_AFTER.toMillis()
        // Exactly STALE_AFTER already counts. Example: since 10 days ago gives 10; since 6 days
        // ago gives null.
        if (now - since < limit) return null

        // No second notice within the same period.
        if (local.staleAlertedAt != null && now - local.staleAlertedAt < limit) return null

        // toDays truncates: 7.9 days gives 7.
        return Duration.ofMillis(now - since).toDays()
    }

    fun checkStale(context: Context, now: Long = System.currentTimeMillis()) {
        val app = context.app
        // Without a server, its silence is explained.
        if (app.client.read().device == null) return
        val days = staleDays(app.local.state.value, now) ?: return

        // Recorded before notify, even if nothing is posted for lack of permission; the next alert
        // then waits another STALE_AFTER.
        app.local.update { it.copy(staleAlertedAt = now) }
        val body = context.getString(R.string.alert_stale_body)
        notify(
            context,
            STALE_ID,
            context.resources.getQuantityString(R.plurals.alert_stale_title, days.toInt(), days.toInt()),
            body,
        )
    }

    fun schedule(context: Context) {
        // Runs about daily; staleDays holds back repeats within STALE_AFTER.
        val request = PeriodicWorkRequestBuilder<StaleCheckWorker>(Duration.ofDays(1)).build()
        // KEEP: scheduling it again must not move its time at every
        // start.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(CHECK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Stops the daily check for silence. */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(CHECK)
    }

    /** Removes both notices. */
    fun clear(context: Context) {
        NotificationManagerCompat.from(context).cancel(ID)
        NotificationManagerCompat.from(context).cancel(STALE_ID)
    }

    /**
     * Only TOLD outcomes reach this through tells, so else means FULL. The same holds for
     * problemBody.
     */
    private fun problemTitle(context: Context, outcome: Outcome): String = context.getString(
        when (outcome) {
            Outcome.REMOVED -> R.string.hero_removed
            Outcome.OTHER_SERVER -> R.string.hero_other_server
            Outcome.NO_PERMISSION -> R.string.hero_no_permission
            else -> R.string.hero_full
        },
    )

    private fun problemBody(context: Context, outcome: Outcome): String = context.getString(
        when (outcome) {
            Outcome.REMOVED -> R.string.hero_removed_body
            Outcome.OTHER_SERVER -> R.string.alert_other_server_body
            Outcome.NO_PERMISSION -> R.string.hero_no_permission_body
            else -> R.string.alert_full_body
        },
    )

    /**
     * Builds and posts the notice. Without the permission nothing is posted.
     *
     * @param id which notice; also the request code of the tap.
     */
    private fun notify(context: Context, id: Int, title: String, text: String) {
        // Without the permission nothing is posted, but after has already recorded the alert.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // SINGLE_TOP reuses MainActivity when it is already on top. Android 12 and up require a
        // mutability flag.
        val tap = PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Auto-cancel removes the notice on tap. alerted stays set, so the same outcome still
        // stays silent.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /** Which notices [takesDown] withdraws. */
    internal enum class Notice { PROBLEM, STALE }
}
