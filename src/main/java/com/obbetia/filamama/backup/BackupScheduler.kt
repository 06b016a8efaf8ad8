package com.obbetia.filamama.backup

import android.content.Context
import android.provider.MediaStore
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Schedules the backup work with WorkManager: a periodic safety net, an immediate run, work
 * triggered by new media and work held until an unmetered network is available.
 */
object BackupScheduler {

    /** The periodic safety net. */
    private const val PERIODIC = "filamama-backup"

    /** Immediate work, expedited when the quota allows. */
    private const val NOW = "filamama-backup-now"

    /** Work triggered by new media in MediaStore. */
    const val NEW_MEDIA = "filamama-backup-new-media"

    /** Work held back until an unmetered network is available. */
    private const val ON_WIFI = "filamama-backup-on-wifi"

    /**
     * New-media work waits for one minute without further changes before it runs, but never more
     * than five minutes after the first change, so a burst of new photos ends up in one run.
     */
    private val QUIET = Duration.ofMinutes(1)
    private val AT_MOST = Duration.ofMinutes(5)

    /** Period of the periodic work while a backlog remains. */
    private val CATCHING_UP = Duration.ofHours(1)

    /** Period of the periodic work once caught up. */
    private val SAFETY_NET = Duration.ofDays(1)

    /** Starts or refits all backup work, or cancels it all while paused. */
    fun schedule(context: Context, settings: Settings) {
        // While paused, nothing stays scheduled, including work that was queued earlier.
        if (paused(context)) {
            cancel(context)
            return
        }

        // Keeps the current interval; a new periodic work starts at CATCHING_UP.
        periodic(context, settings) { it ?: CATCHING_UP }
        watch(context, settings)
        retune(context, settings)
        refitOnWifi(context, settings)
        Attention.schedule(context)
    }

    /** Re-times the periodic work: [SAFETY_NET] once caught up, [CATCHING_UP] otherwise. */
    fun pace(context: Context, settings: Settings, caughtUp: Boolean) {
        if (paused(context)) return
        periodic(context, settings) { if (caughtUp) SAFETY_NET else CATCHING_UP }
    }

    /**
     * Queues a backup for the next unmetered network. Appends behind a running one, otherwise
     * keeps what is already queued.
     */
    fun onWifi(context: Context, settings: Settings) {
        if (paused(context)) return

        val wm = WorkManager.getInstance(context)
        val future = wm.getWorkInfosForUniqueWork(ON_WIFI)
        future.addListener({
            // The listener runs later, so the pause is checked again, and nothing is enqueued
            // after a stop.
            if (paused(context)) return@addListener

            // While a run is going, the new request is appended so that it runs afterwards;
            // otherwise a request that is already queued will run anyway, so it is kept.
            val running = future.get()
                .any { it.state == WorkInfo.State.RUNNING }
            wm.enqueueUniqueWork(
                ON_WIFI,
                if (running) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
                onWifiRequest(settings),
            )
        }, context.mainExecutor)
    }

    /** Starts an immediate backup unless one is already queued. */
    fun backUpNow(context: Context, settings: Settings) {
        if (paused(context)) return

        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW,
            ExistingWorkPolicy.KEEP,
            now(settings),
        )
    }

    /**
     * Goes back to watching for new media after a run. When media changed during the run, the
     * next request carries no content triggers, so it runs as soon as its constraints allow.
     */
    fun watchAgain(context: Context, settings: Settings, changedDuringRun: Boolean) {
        if (paused(context)) return

        // APPEND_OR_REPLACE queues the next request behind a running new-media work instead of
        // cancelling it; a failed or cancelled chain is replaced.
        WorkManager.getInstance(context).enqueueUniqueWork(
            NEW_MEDIA,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            newMedia(settings, !changedDuringRun, hearsSounds(context)),
        )
    }

    /** Replaces the new-media work with a run that waits only for its constraints. */
    fun catchUp(context: Context, settings: Settings) {
        if (paused(context)) return

        WorkManager.getInstance(context).enqueueUniqueWork(
            NEW_MEDIA,
            ExistingWorkPolicy.REPLACE,
            newMedia(settings, onNewMedia = false),
        )
    }

    /** Cancels all backup work. */
    fun cancel(context: Context) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(PERIODIC)
        wm.cancelUniqueWork(NOW)
        wm.cancelUniqueWork(NEW_MEDIA)
        wm.cancelUniqueWork(ON_WIFI)
        Attention.cancel(context)
    }

    /** Records the pause, then cancels all backup work. */
    fun stop(context: Context) {
        context.app.local.update { it.stopping(System.currentTimeMillis()) }
        cancel(context)
    }

    /** Lifts the pause and starts backing up again. */
    fun resume(context: Context) {
        // The settings come from the updated state, so scheduling sees the pause already lifted.
        val settings = context.app.local.update { it.copy(paused = false) }.settings
        schedule(context, settings)
        // An immediate run follows, so backing up does not have to wait for the periodic work.
        backUpNow(context, settings)
    }

    /** Observes whether a backup is running, waiting or idle. */
    fun state(context: Context): Flow<RunState> {
        val wm = WorkManager.getInstance(context)
        return combine(
            wm.getWorkInfosForUniqueWorkFlow(PERIODIC),
            wm.getWorkInfosForUniqueWorkFlow(NOW),
            wm.getWorkInfosForUniqueWorkFlow(NEW_MEDIA),
            wm.getWorkInfosForUniqueWorkFlow(ON_WIFI),
        ) { periodic, now, newMedia, onWifi -> runState(periodic, now, newMedia, onWifi) }
    }

    /** The same, read once; blocks until WorkManager answers. */
    fun stateNow(context: Context): RunState {
        val wm = WorkManager.getInstance(context)
        return runState(
            wm.getWorkInfosForUniqueWork(PERIODIC).get(),
            wm.getWorkInfosForUniqueWork(NOW).get(),
            wm.getWorkInfosForUniqueWork(NEW_MEDIA).get(),
            wm.getWorkInfosForUniqueWork(ON_WIFI).get(),
        )
    }

    /**
     * A running work of any kind wins over a queued one. Empty lists give IDLE.
     */
    private fun runState(
        periodic: List<WorkInfo>,
        now: List<WorkInfo>,
        newMedia: List<WorkInfo>,
        onWifi: List<WorkInfo>,
    ): RunState = when {
        (periodic + now + newMedia + onWifi).any { it.state == WorkInfo.State.RUNNING } -> RunState.RUNNING
        // Only a queued immediate backup counts as waiting.
        now.any { it.state == WorkInfo.State.ENQUEUED } -> RunState.WAITING
        else -> RunState.IDLE
    }

    /**
     * Starts the new-media work if none is alive, and refits queued ones whose constraints or
     * sound trigger no longer match the settings.
     */
    private fun watch(context: Context, settings: Settings) {
        val wm = WorkManager.getInstance(context)
        val future = wm.getWorkInfosForUniqueWork(NEW_MEDIA)
        future.addListener({
            // The pause is checked again because a stop may come between the query and this
            // callback.
            if (paused(context)) return@addListener

            val hearsSounds = hearsSounds(context)
            val alive = future.get()
                .filterNot { it.state.isFinished }
            // Finished works are ignored, so a finished chain is started again with triggers.
            if (alive.isEmpty()) {
                wm.enqueueUniqueWork(NEW_MEDIA, ExistingWorkPolicy.KEEP, newMedia(settings, true, hearsSounds))
            }

            for (info in alive) {
                val contentTriggered = info.constraints.contentUriTriggers.isNotEmpty()
                // A request without content triggers has no sound trigger to compare.
                val heard = !contentTriggered || hearsSounds(info.constraints) == hearsSounds
                // A running request is left as it is; only queued ones are refitted.
                if (info.state == WorkInfo.State.RUNNING) continue

                val doesWhatWeAsked = fit(info.constraints, settings) && heard

                if (!doesWhatWeAsked) {
                    // Reusing the id updates the queued request in place, and contentTriggered
                    // keeps a catch-up request free of triggers.
                    wm.updateWork(newMedia(settings, contentTriggered, hearsSounds, info.id))
                }
            }
        }, context.mainExecutor)
    }

    /**
     * Enqueues the periodic work with the interval [pace] picks from the current one, unless the
     * live work already has that interval and fitting constraints. UPDATE keeps a scheduled run.
     */
    private fun periodic(context: Context, settings: Settings, pace: (Duration?) -> Duration) {
        val wm = WorkManager.getInstance(context)
        val future = wm.getWorkInfosForUniqueWork(PERIODIC)
        future.addListener({
            // The pause is checked again because a stop may come between the query and this
            // callback.
            if (paused(context)) return@addListener

            val live = future.get()
                .firstOrNull { !it.state.isFinished }
            // For example, 3,600,000 ms becomes one hour, which equals CATCHING_UP.
            val current = live?.periodicityInfo?.repeatIntervalMillis?.let(Duration::ofMillis)
            val interval = pace(current)

            // With no live work, current is null and never equals the interval, so a new request
            // is always enqueued.
            val doesWhatWeAsked = current == interval &&
                (live == null || fit(live.constraints, settings))

            if (!doesWhatWeAsked) {
                val request = PeriodicWorkRequestBuilder<BackupWorker>(interval)
                    .setConstraints(constraints(settings).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                    .build()

                // UPDATE changes the interval and constraints without cancelling the existing
                // periodic work.
                wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, request)
            }
        }, context.mainExecutor)
    }

    /** Refits queued immediate work to the current network setting. */
    private fun retune(context: Context, settings: Settings) {
        val wm = WorkManager.getInstance(context)
        val future = wm.getWorkInfosForUniqueWork(NOW)
        future.addListener({
            for (info in future.get()) {
                if (info.state != WorkInfo.State.ENQUEUED) continue
                // Immediate work carries only the network constraint, so only that constraint is
                // compared.
                if (info.constraints.requiredNetworkType == network(settings)) continue
                wm.updateWork(now(settings, info.id))
            }
        }, context.mainExecutor)
    }

    /** Refits queued Wi-Fi work to the current charging setting. */
    private fun refitOnWifi(context: Context, settings: Settings) {
        val wm = WorkManager.getInstance(context)
        val future = wm.getWorkInfosForUniqueWork(ON_WIFI)
        future.addListener({
            for (info in future.get()) {
                if (info.state != WorkInfo.State.ENQUEUED) continue
                // The network type of this work is always UNMETERED, so only charging can drift.
                if (info.constraints.requiresCharging() == settings.chargingOnly) continue
                wm.updateWork(onWifiRequest(settings, info.id))
            }
        }, context.mainExecutor)
    }

    private fun onWifiRequest(settings: Settings, id: UUID? = null): OneTimeWorkRequest {
        val builder = OneTimeWorkRequestBuilder<BackupWorker>()
            .setConstraints(constraints(settings).setRequiredNetworkType(NetworkType.UNMETERED).build())
        // Setting an existing id makes updateWork replace that request rather than add a new one.
        if (id != null) builder.setId(id)
        return builder.build()
    }

    /** Immediate work: only the network constraint applies. */
    private fun now(settings: Settings, id: UUID? = null): OneTimeWorkRequest {
        val builder = OneTimeWorkRequestBuilder<BackupWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(network(settings)).build())
            // Runs as regular work once the expedited quota is spent.
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        // Setting an existing id makes updateWork replace that request rather than add a new one.
        if (id != null) builder.setId(id)
        return builder.build()
    }

    /** New-media work, with content triggers on MediaStore when [onNewMedia] is set. */
    private fun newMedia(
        settings: Settings,
        onNewMedia: Boolean,
        sounds: Boolean = false,
        id: UUID? = null,
    ): OneTimeWorkRequest {
        // Battery-not-low and charging apply to new-media runs just as they do to periodic runs.
        val builder = constraints(settings)
        if (onNewMedia) {
            builder.addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
            builder.addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            // Audio is watched only when sounds are in sight.
            if (sounds) builder.addContentUriTrigger(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true)
            builder.setTriggerContentUpdateDelay(QUIET)
            builder.setTriggerContentMaxDelay(AT_MOST)
        }
        val request = OneTimeWorkRequestBuilder<BackupWorker>()
            .setConstraints(builder.build())
            .addTag(NEW_MEDIA)
        // Setting an existing id makes updateWork replace that request rather than add a new one.
        if (id != null) request.setId(id)
        return request.build()
    }

    private fun constraints(settings: Settings): Constraints.Builder = Constraints.Builder()
        .setRequiredNetworkType(network(settings))
        .setRequiresCharging(settings.chargingOnly)
        .setRequiresBatteryNotLow(true)

    private fun paused(context: Context): Boolean = context.app.local.state.value.paused

    /** Whether audio should be watched too. */
    private fun hearsSounds(context: Context): Boolean =
        soundsInSight(context, context.app.local.state.value.features)

    /** Whether the request watches audio. */
    private fun hearsSounds(constraints: Constraints): Boolean {
        val uris = constraints.contentUriTriggers
        if (uris.isEmpty()) return false
        return uris.any { it.uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI }
    }

    private fun fit(constraints: Constraints, settings: Settings): Boolean =
        constraints.requiredNetworkType == network(settings) &&
            constraints.requiresCharging() == settings.chargingOnly

    /** Metered networks are avoided when mobile data is set to nothing. */
    private fun network(settings: Settings): NetworkType = when {
        // Every other mobile data choice allows any connected network.
        settings.onMobileData == MobileData.NOTHING -> NetworkType.UNMETERED
        else -> NetworkType.CONNECTED
    }
}
