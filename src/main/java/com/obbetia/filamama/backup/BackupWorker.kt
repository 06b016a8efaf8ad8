package com.obbetia.filamama.backup

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.obbetia.filamama.dmsp.Backup
import com.obbetia.filamama.dmsp.BackupListener
import com.obbetia.filamama.dmsp.BackupReport
import com.obbetia.filamama.dmsp.Changes
import com.obbetia.filamama.dmsp.Connection
import com.obbetia.filamama.dmsp.FOLDER_OPS
import com.obbetia.filamama.dmsp.LocalItem
import com.obbetia.filamama.dmsp.OnPhone
import com.obbetia.filamama.dmsp.PinMismatchException
import com.obbetia.filamama.dmsp.ProtocolException
import com.obbetia.filamama.dmsp.ProxyErrorException
import com.obbetia.filamama.dmsp.QUOTA_EXCEEDED
import com.obbetia.filamama.dmsp.ServerBusyException
import com.obbetia.filamama.dmsp.ServerUnreachableException
import com.obbetia.filamama.dmsp.meansUnpaired
import com.obbetia.filamama.dmsp.present as presentIdentity
import com.obbetia.filamama.dmsp.plan as planChanges
import com.obbetia.filamama.dmsp.recording as recordChanges
import com.obbetia.filamama.dmsp.refusal
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

/**
 * The backup run: compares the gallery with what was sent, sends what is new, and records how
 * the run ended. Only one run goes at a time.
 */
class BackupWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    // Set once this run has moved to the foreground; the progress notification follows it.
    @Volatile private var foreground = false

    /** The scan of this run, looked at again once the run is over. */
    private var scanned: MediaLibrary.Scan? = null

    /** The whole gallery, when it could be listed; null when only picked media can be read. */
    private var listed: Map<String, OnPhone>? = null

    // Keeps the progress listener from showing progress once the run has ended.
    private val showing = Any()
    private var ended = false

    override suspend fun getForegroundInfo(): ForegroundInfo =
        Notifications.foreground(applicationContext, null)

    override suspend fun doWork(): Result {
        // The lock is held through the scheduling below as well and is released in the outer
        // finally, even when the run is cancelled.
        oneRunAtATime.lock()
        try {
            try {
                backUp()
            } catch (e: CancellationException) {
                // The run was stopped: the cancellation goes through.
                throw e
            } catch (e: Exception) {
                // Whatever went wrong is recorded; the work itself still succeeds.
                record(Outcome.FAILED, detail = e.message ?: e.javaClass.simpleName)
            } finally {
                // The listener takes the same lock, so a late progress callback cannot bring back
                // the progress or the notification cleared here.
                synchronized(showing) {
                    ended = true
                    applicationContext.app.progress.value = null
                    Notifications.clear(applicationContext)
                }
            }
            // A cancellation leaves the inner try by rethrowing, so this scheduling only happens
            // for a run that ran to an end.
            watchAgain()
            pace()
            return Result.success()
        } finally {
            oneRunAtATime.unlock()
        }
    }

    /** Schedules the next runs by the settings and by how the last run ended. */
    private fun pace() {
        val app = applicationContext.app
        // Without a paired device there are no runs to schedule.
        if (app.client.read().device == null) return
        val state = app.local.state.value
        BackupScheduler.pace(applicationContext, state.settings, state.lastRun?.outcome.caughtUp)
    }

    /**
     * After a run started by new media, watches for new media again; after any other run,
     * asks for one more when the gallery changed while this one went on.
     */
    private fun watchAgain() {
        val app = applicationContext.app
        // Without a paired device there is nothing to watch for.
        if (app.client.read().device == null) return
        val state = app.local.state.value
        val sounds = soundsInSight(applicationContext, state.features)
        // This is null when backUp returned or failed before scanning, and then nothing counts as
        // changed.
        val scan = scanned
        // Sounds came into sight that the scan left out, or something changed since the scan.
        val changedDuringRun = scan != null && (sounds && !scan.sounds ||
            MediaLibrary(applicationContext, sounds)
                .changedSince(scan.marks, scan.soundMarks).items.isNotEmpty())
        val settings = state.settings
        if (BackupScheduler.NEW_MEDIA in tags) {
            BackupScheduler.watchAgain(applicationContext, settings, changedDuringRun)
        } else if (changedDuringRun) {
            BackupScheduler.catchUp(applicationContext, settings)
        }
    }

    private suspend fun backUp() {
        val app = applicationContext.app
        val client = app.client.read()
        // Without a paired Filamama there is nowhere to send.
        val server = client.server ?: return
        val device = client.device ?: return

        // The update check uses its own connection and comes before the media permission check, so
        // it still happens without access to the media.
        if (Updates.due(applicationContext, app.local.state.value, System.currentTimeMillis())) {
            Connection(server, device.token, { Discovery.find(applicationContext) },
                directOnly = app.local.state.value.settings.homeOnly).use {
                Updates.check(applicationContext, it)
            }
        }

        // Without access to the media there is nothing to scan.
        if (!Permissions.canReadMedia(applicationContext)) {
            record(Outcome.NO_PERMISSION)
            return
        }
        val storage = app.local.state.value
        // Sounds are looked at only when the features allow them.
        val sounds = soundsInSight(applicationContext, storage.features)
        val library = MediaLibrary(applicationContext, sounds)
        val scan = library.changedSince(storage.marks, storage.soundMarks)
        scanned = scan

        // Nothing to send or to tell: the pending uploads are dropped and the marks move up.
        fun upToDate() {
            if (client.pending.isNotEmpty()) {
                app.client.update { it.copy(pending = emptyMap()) }
            }
            // The marks move up even though nothing was sent, so the next scan starts after this
            // one.
            app.local.update { it.copy(marks = scan.marks, soundMarks = scan.soundMarks,
                backedUpAt = System.currentTimeMillis()) }
            record(Outcome.UP_TO_DATE)
        }

        val onPhone = scan.items.map { it.key }.toSet()
        // When only picked media can be read, the whole gallery cannot be listed.
        val listing = if (Permissions.onlyPicked(applicationContext)) null else library.listing()
        val all = listing?.items.orEmpty()
        if (listing != null) listed = all
        val volumes = listing?.volumes.orEmpty()
        // The volumes whose version changed since their last mark.
        val reset = scan.marks.filter { (key, mark) ->
            val old = storage.marks[key]
            old != null && old.version != mark.version
        }.keys
        val state = app.sent.read()
        // When this gives null, no plan is made and the sent record is left as it was.
        val reconciled = state.starting(device.id, storage.marks.isNotEmpty(), listing?.items,
            onPhone + client.pending.keys)
        if (reconciled != null && reconciled != app.sent.read()) {
            app.sent.update { reconciled }
        }
        val sent = reconciled?.items
        val plan = if (reconciled != null && sent != null) {
            val time = System.currentTimeMillis()
            planChanges(sent, all, volumes, true, reset, reconciled.holding(time),
                reconciled.unsettled(time), sounds)
        } else null
        // The plan cannot be null here, because a null plan makes isNullOrEmpty true.
        if (!plan?.forgotten.isNullOrEmpty()) {
            val forgotten = plan!!.forgotten
            // Forgotten items leave the record, and what was freed of them too.
            app.sent.update { it.copy(items = it.items?.minus(forgotten), freed = it.freed - forgotten) }
        }
        // Without a plan nothing is given back. Keys already in the scan are subtracted below, so
        // they are not looked up twice.
        val returned = plan?.returned ?: emptySet()

        // Pending items, and those the plan gives back, are looked up again.
        val items = scan.items + library.find(client.pending.keys + returned - onPhone)
        // There is work when something is to be sent, or an upload is left to finish.
        val work = items.isNotEmpty() || client.pending.values.any { it.upload != null }
        val hardwareId = ThisApp.hardwareId(applicationContext)
        // When reachesServer says no, the run counts as up to date without any connection.
        val talks = work || !plan?.changes.isNullOrEmpty()
        if (!reachesServer(talks, app.presentation, storage.features, storage.featuresFor,
                client.presented, hardwareId, client.hardwareIdOffered)) {
            upToDate()
            return
        }

        // Until this run records how it ended, the schedule assumes the gallery is not caught up.
        // If the run dies midway, that pacing stays in force.
        BackupScheduler.pace(applicationContext, app.local.state.value.settings, false)
        val holdBack = waitsForWifi()
        // Something can be sent right away: the run moves to the foreground.
        if (items.any { !holdBack(it) }) {
            try {
                setForeground(getForegroundInfo())
                foreground = true
            } catch (e: IllegalStateException) {
                // The foreground was refused: the run goes on in the background.
            }
        }
        // This holds a refusal from tell that did not end the run. It turns an otherwise complete
        // run into FAILED.
        var trouble: ProtocolException? = null
        val report: BackupReport = try {
            Connection(server, device.token, { Discovery.find(applicationContext) },
                directOnly = app.local.state.value.settings.homeOnly).use {
                remember(it.ready())
                val changes = Changes(it)
                present(it, changes, hardwareId)
                val done = if (work) {
                    Backup(it, app.client, progressListener(), holdBack = holdBack).run(items)
                } else NOTHING_SENT
                // The sent record is updated even when nothing was sent, with done being
                // NOTHING_SENT.
                if (reconciled != null) app.sent.update { s -> s.copy(items = s.items?.let { sentItems ->
                    sentItems.recordChanges(done.answered, items) }) }
                // The moves are planned after the sent record was updated above, so they see this
                // run's uploads.
                try {
                    tell(changes, all, volumes, sounds)
                } catch (e: ProtocolException) {
                    // A refused token ends the run; any other refusal is only noted.
                    if (e.status == 401 || e.status == 403) throw e
                    trouble = e
                } catch (e: ServerBusyException) {
                    // A busy server during tell is kept as a refusal, in the same form as a
                    // protocol refusal.
                    trouble = e.refusal()
                }
                it.origin?.let { origin -> remember(origin) }
                done
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ServerUnreachableException) {
            // With nothing to send or tell, an unreachable server still counts as up to date, and
            // the marks move up.
            if (talks) record(Outcome.NOT_HOME) else upToDate()
            return
        } catch (e: ProxyErrorException) {
            if (talks) record(Outcome.NOT_HOME) else upToDate()
            return
        } catch (e: PinMismatchException) {
            // Another server answered in place of the paired Filamama.
            if (talks) record(Outcome.OTHER_SERVER) else upToDate()
            return
        } catch (e: ProtocolException) {
            if (e.meansUnpaired) {
                record(Outcome.REMOVED)
            } else if (talks) {
                record(Outcome.FAILED, detail = e.detail, code = e.code)
            } else {
                upToDate()
            }
            return
        } catch (e: ServerBusyException) {
            if (talks) record(Outcome.FAILED, detail = e.refusal().detail, code = e.code) else upToDate()
            return
        } catch (e: IOException) {
            // Unlike the cases above, a lost connection is recorded even when there was nothing to
            // talk about.
            record(Outcome.CONNECTION_LOST)
            return
        }

        // With nothing to send or tell, a refused move does not fail the run.
        if (!talks) trouble = null
        // What is left waits for Wi-Fi.
        if (report.left.isNotEmpty()) BackupScheduler.onWifi(applicationContext, app.local.state.value.settings)

        if (report.failures.isEmpty() && report.left.isEmpty()) {
            // Everything was sent: the marks move up to this scan.
            app.local.update { it.copy(marks = scan.marks, soundMarks = scan.soundMarks,
                backedUpAt = System.currentTimeMillis()) }
            val refused = trouble
            if (refused != null) {
                record(Outcome.FAILED, report, refused.detail, refused.code)
            } else {
                record(Outcome.DONE, report)
            }
        } else if (report.failures.isNotEmpty()) {
            val failures = report.failures
            // A quota refusal is reported in preference to the first failure, wherever it falls in
            // the list.
            val refusal = failures.firstOrNull { it.code == QUOTA_EXCEEDED }
            val reported = refusal ?: failures.first()
            val byKey = items.associateBy { it.key }

            // Up to a hundred failed items are kept, with their names where they are known.
            val failed = failures.take(LocalState.MAX_FAILED).map { failure ->
                val item = byKey[failure.key]
                FailedItem(item?.envelope?.originalName, item?.envelope?.folder,
                    failure.code, failure.message)
            }
            record(failedSome(refusal != null, report.committed), report,
                reported.message.takeUnless { it.isEmpty() }, reported.code, failed)
        } else {
            val refused = trouble
            if (refused != null) {
                record(Outcome.FAILED, report, refused.detail, refused.code)
            } else {
                // The marks are not moved here, so the next scan finds the waiting items again.
                app.local.update { it.copy(heldBackAt = System.currentTimeMillis()) }
                record(Outcome.WAITING_FOR_WIFI, report)
            }
        }
    }

    /** Tells the Filamama the app's presentation; a failure here is only logged. */
    private suspend fun present(connection: Connection, changes: Changes, hardwareId: String?) {
        val app = applicationContext.app
        try {
            val client = app.client.read()
            val features = changes.features()
            connection.presentIdentity(features, app.presentation, client.presented, hardwareId,
                client.hardwareIdOffered) { presented, offeredHardwareId ->
                app.client.update { it.copy(presented = presented,
                    hardwareIdOffered = it.hardwareIdOffered || offeredHardwareId) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Filamama was not told the app's version or icon: ${e.javaClass.simpleName} ${e.message ?: ""}")
        }
    }

    /**
     * Sends the moves that the Filamama's features allow, and records those it settled.
     */
    private suspend fun tell(changes: Changes, phone: Map<String, OnPhone>,
        volumes: Set<String>, sounds: Boolean) {
        val app = applicationContext.app
        val capabilities = changes.features()
        // The features are kept, with the client they were given for.
        val before = app.local.state.value
        // The state is written only when the features or the client they were given for changed.
        if (before.features != capabilities || before.featuresFor != app.presentation.client) {
            app.local.update { it.copy(features = capabilities, featuresFor = app.presentation.client) }
        }
        val record = app.sent.read()
        val sent = record.items ?: return
        val now = System.currentTimeMillis()
        val plan = planChanges(
            sent, phone, volumes, FOLDER_OPS in capabilities,
            holding = record.holding(now),
            freed = record.unsettled(now),
            sounds = sounds)
        // Only the moves whose needed feature the Filamama has.
        val doable = plan.changes.filter { it.needs.let { r -> r == null || r in capabilities } }
        changes.send(doable, applied = { settled ->
            app.sent.update { it.settling(settled) }
        })
    }

    /** Tells which items wait for Wi-Fi, by the mobile data setting and the current network. */
    private fun waitsForWifi(): (LocalItem) -> Boolean {
        val cm = applicationContext.getSystemService(ConnectivityManager::class.java)
        val storage = applicationContext.app.local
        val holdWhenMetered = heldForWifi(
            choice = { storage.state.value.settings.onMobileData },
            metered = { cm?.isActiveNetworkMetered ?: true })
        // An item that is not a MediaItem is judged with a null kind.
        return { item -> holdWhenMetered((item as? MediaItem)?.kind) }
    }

    /** Keeps the address the Filamama was reached at. */
    private fun remember(origin: String) {
        applicationContext.app.client.update { it.copy(
            server = it.server?.remembering(origin)) }
    }

    private fun progressListener(): BackupListener {
        // Starting at zero means the first progress always updates the notification.
        var lastNotified = 0L
        return BackupListener { progress ->
            // Progress is shown until the run ends; the notification at most once a second.
            synchronized(showing) {
                if (ended) return@BackupListener
                applicationContext.app.progress.value = progress
                val now = System.currentTimeMillis()
                if (now - lastNotified >= 1_000) {
                    lastNotified = now
                    Notifications.update(applicationContext, progress, foreground)
                }
            }
        }
    }

    private fun record(outcome: Outcome, report: BackupReport? = null, detail: String? = null, code: String? = null, failed: List<FailedItem>? = null) {
        val app = applicationContext.app
        // A run stopped while paused leaves no record.
        if (isStopped && app.local.state.value.paused) return

        val now = System.currentTimeMillis()
        val run = LastRun(
            at = now,
            outcome = outcome,
            sent = report?.committed ?: 0,
            bytesSent = report?.bytesSent ?: 0L,
            failed = report?.failures?.size ?: 0,
            waiting = report?.left?.size ?: 0,
            detail = detail,
            code = code,
            // The quota is kept only when the run ended on a full server.
            quota = (report?.quota).takeIf { outcome == Outcome.FULL })

        // How much of the listed gallery was sent, when the gallery could be listed.
        val covered = listed?.let { all ->
            val deviceId = app.client.read().device?.id
            // With no paired device, coverage is worked out with no sent items.
            val sent = deviceId?.let { app.sent.read().of(it) }
            coverage(all, sent)
        }

        app.local.update { it.recording(run, covered, failed) }
        Attention.after(applicationContext, run)
    }
}

/** Log tag of the backup run. */
private const val TAG = "FilamamaBackup"

/** Lets only one backup run go at a time. */
internal val oneRunAtATime = Mutex()

/** The report of a run that sent nothing. */
internal val NOTHING_SENT = BackupReport(0, 0, 0, 0, 0, 0L, emptyList())
