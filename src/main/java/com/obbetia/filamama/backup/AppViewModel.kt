package com.obbetia.filamama.backup

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obbetia.filamama.dmsp.Backup
import com.obbetia.filamama.dmsp.Change
import com.obbetia.filamama.dmsp.ChangeResult
import com.obbetia.filamama.dmsp.Changes
import com.obbetia.filamama.dmsp.ClientState
import com.obbetia.filamama.dmsp.Connection
import com.obbetia.filamama.dmsp.MemoryStateStore
import com.obbetia.filamama.dmsp.Paired
import com.obbetia.filamama.dmsp.Pairing
import com.obbetia.filamama.dmsp.PinMismatchException
import com.obbetia.filamama.dmsp.Progress
import com.obbetia.filamama.dmsp.ProtocolException
import com.obbetia.filamama.dmsp.ServerUnreachableException
import com.obbetia.filamama.dmsp.recording
import com.obbetia.filamama.dmsp.sendableHardwareId
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * What the screen holds.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws if the application is not a FilamamaBackupApp.
     */
    internal val app = application as FilamamaBackupApp

    /** The pairing as the client keeps it. */
    val clientState: StateFlow<ClientState> = app.client.state

    /** The app's own state: settings, pause and the last run. */
    val local: StateFlow<LocalState> = app.local.state

    /** Progress of the run underway. */
    val progress: StateFlow<Progress?> = app.progress

    /**
     * Whether a run is going, as asked of the scheduler rather than reported by the worker.
     */
    val runState: StateFlow<RunState> =
        BackupScheduler.state(app)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT), RunState.IDLE)

    internal val step = MutableStateFlow<PairingStep>(PairingStep.Idle)

    /** Where pairing stands. */
    val pairing: StateFlow<PairingStep> = step.asStateFlow()

    internal val freeStep = MutableStateFlow<FreeStep>(FreeStep.Idle)

    /** Where freeing space stands. */
    val freeing: StateFlow<FreeStep> = freeStep.asStateFlow()

    /** What went wrong with the last update, or `null`. */
    val updateProblem: StateFlow<String?> = app.updateProblem

    /** Whether an update is being installed. */
    val installing: StateFlow<Boolean> =
        app.installs.step
            .map { it != InstallStep.IDLE }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Install the downloaded update, unless an install is already going. */
    fun installUpdate() {
        // begin() is false while another install is going, so a second tap does nothing and leaves
        // the shown problem as it is.
        if (!app.installs.begin()) return
        app.updateProblem.value = null
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { Updates.install(app) }
                app.installs.written()
            } catch (e: CancellationException) {
                app.installs.ended()
                throw e
            } catch (e: Exception) {
                // Falls back to the class name, so a failure always shows some text, even when it
                // has no message.
                app.updateProblem.value = e.message ?: e.javaClass.simpleName
                app.installs.ended()
            }
        }
    }

    /** Decide what to do with a QR the camera read. */
    fun pairWithQr(text: String) = pairing { pairWithQrCode(text) }

    /** Pair by typing the address and the code. */
    fun checkAddress(address: String, code: String) = pairing { CheckAddress(code, address, this)() }

    /** Pair once the user confirmed. */
    fun confirm(confirm: PairingStep.Confirm) = pairing { ConfirmPairing(confirm, this)() }

    /** Refuse the pairing offered for confirmation. */
    fun refuse() {
        step.value = PairingStep.Failed(app.getString(R.string.confirm_refused))
    }

    /** Forget the server and stop backing up. */
    fun unpair() {
        // Cancelled right away, before the records are cleared in the background.
        BackupScheduler.cancel(app)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                unpairUpdate(this@AppViewModel)
            }
            Attention.clear(app)
            step.value = PairingStep.Idle
        }
    }

    /** Onboarding is done. */
    fun finishOnboarding() {
        viewModelScope.launch(Dispatchers.IO) { app.local.update { it.copy(onboarded = true) } }
    }

    /** Back up now, or resume when backups are paused. */
    fun backUpNow() {
        // When backups are paused, the button resumes them rather than starting a run.
        if (local.value.paused) {
            viewModelScope.launch(Dispatchers.IO) { BackupScheduler.resume(app) }
        } else {
            BackupScheduler.backUpNow(app, local.value.settings)
        }
    }

    /** Stop the run underway. */
    fun stop() {
        viewModelScope.launch(Dispatchers.IO) {
            BackupScheduler.stop(app)
        }
    }

    /** Start a run with the current settings. */
    internal fun startRun() {
        BackupScheduler.backUpNow(app, local.value.settings)
    }

    fun setMobileData(choice: MobileData) {
        // Read before the change is written, so the new choice is compared with the old one.
        val before = local.value.settings.onMobileData
        changeSettings(
            then = {
                // Allowing more on mobile data restarts a run that was waiting for Wi-Fi.
                if (choice.sendsMoreThan(before) &&
                    local.value.lastRun?.outcome == Outcome.WAITING_FOR_WIFI
                ) startRun()
            },
        ) { it.withMobileData(choice) }
    }

    fun setChargingOnly(on: Boolean) = changeSettings { it.copy(chargingOnly = on) }

    fun setHomeOnly(on: Boolean) = changeSettings { it.copy(homeOnly = on) }

    fun setKeepDays(days: Int) = changeSettings { it.copy(keepDays = days) }

    /** Ask how much room could be freed. */
    fun lookForSpace() {
        // Without a device there is no pairing, so the step stays as it is.
        val device = clientState.value.device ?: return
        freeStep.value = FreeStep.Looking
        viewModelScope.launch {
            freeStep.value = withContext(Dispatchers.IO) { LookForSpace(this@AppViewModel, device).execute() }
        }
    }

    /**
     * Free what was offered.
     */
    fun freeUp(offer: FreeStep.Offer) {
        val state = clientState.value
        val server = state.server ?: return
        val device = state.device ?: return
        freeStep.value = FreeStep.Telling
        viewModelScope.launch {
            freeStep.value = try {
                withContext(Dispatchers.IO) { FreeUpRun(this@AppViewModel, server, device, offer).execute() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure lets go of every offered key in the sent record, on the IO
                // dispatcher, before the screen shows why it failed.
                withContext(Dispatchers.IO) { sentLettingGo(offer.selection.keys) }
                FreeStep.Failed(explainFreeing(e))
            }
        }
    }

    /**
     * The user answered the request to trash the selection.
     */
    fun trashAnswered(trash: FreeStep.Trash, done: Boolean) {
        val keys = trash.selection.keys
        viewModelScope.launch { trashAnswered(done, this@AppViewModel, trash, keys) }
    }

    /** Tell the server which of these items are still on the phone. */
    internal suspend fun tellPresent(keys: Collection<String>) {
        val state = clientState.value
        val server = state.server ?: return
        val device = state.device ?: return
        // Shares the lock with the backup worker, so this never overlaps a run.
        oneRunAtATime.withLock {
            val found = MediaLibrary(app, sounds = false).find(keys)
            // If none of the keys is found, no connection is opened.
            if (found.isEmpty()) return
            val directOnly = local.value.settings.homeOnly
            Connection(server, device.token, { Discovery.find(app) }, directOnly = directOnly).use { connected ->
                connected.ready()
                // The backup works from an in-memory store holding just this server and device.
                val backup = Backup(connected, MemoryStateStore(ClientState(server, device)))
                val answered = backup.run(found).answered
                // If no items are recorded yet, they stay null.
                app.sent.update { it.copy(items = it.items?.recording(answered, found)) }
            }
        }
    }

    /**
     * Tell the server what was offloaded.
     */
    internal suspend fun tellOffloaded(changes: List<Change>, applied: (List<Pair<Change, ChangeResult>>) -> Unit): List<ChangeResult> {
        val state = clientState.value
        // An unpaired phone sends nothing and reports no results.
        val server = state.server ?: return emptyList()
        val device = state.device ?: return emptyList()
        val directOnly = local.value.settings.homeOnly
        return Connection(
            server,
            device.token,
            { Discovery.find(app) },
            directOnly = directOnly,
        ).use { connected ->
            connected.ready()
            Changes(connected).send(changes, applied = applied)
        }
    }

    /** Put the freeing away, unless the server or the system is still being asked. */
    fun dismissFreeing() {
        // While the server or the system is still being asked, the freeing stays on screen.
        if (freeStep.value is FreeStep.Telling || freeStep.value is FreeStep.Trash) return
        freeStep.value = FreeStep.Idle
    }

    /**
     * Once media can be read on a paired phone, schedule the daily run and start one.
     */
    fun permissionsAnswered() {
        // A run needs both a paired device and permission to read media.
        if (clientState.value.device == null || !Permissions.canReadMedia(app)) return
        BackupScheduler.schedule(app, local.value.settings)
        startRun()
    }

    /**
     * Write a change to the settings, then put the schedule in step with it.
     */
    private fun changeSettings(then: () -> Unit = {}, change: (Settings) -> Settings) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { app.local.update { it.copy(settings = change(it.settings)) } }
            // Settings are saved even when unpaired, but only a paired phone reschedules and runs
            // the follow-up.
            if (clientState.value.device != null) {
                BackupScheduler.schedule(app, local.value.settings)
                then()
            }
        }
    }

    internal suspend fun paired(finished: Paired) {
        withContext(Dispatchers.IO) {
            // The sent record is reset before the new pairing is stored, so nothing recorded for
            // an earlier server carries over.
            app.sent.update { SentRecord() }
            // Only whether the hardware id can be sent is stored, not the id itself.
            val hardwareIdOffered = sendableHardwareId(ThisApp.hardwareId(app)) != null
            app.client.update {
                ClientState(
                    server = finished.identity,
                    device = finished.device,
                    username = finished.username,
                    presented = finished.client,
                    hardwareIdOffered = hardwareIdOffered,
                )
            }
            // pairedAt is set to the moment of pairing.
            app.local.update { it.forgettingServer().copy(pairedAt = System.currentTimeMillis()) }
        }
        Attention.clear(app)
        BackupScheduler.schedule(app, local.value.settings)
        // Without media access, the daily run is scheduled but no run starts now.
        if (Permissions.canReadMedia(app)) startRun()
        // Idle is set last, once the pairing is stored and scheduled.
        step.value = PairingStep.Idle
    }

    /** Run [work] with the screen waiting for its result. */
    private fun pairing(work: suspend () -> Unit) {
        // Set before the launch, so the screen shows it is waiting right away.
        step.value = PairingStep.Working
        viewModelScope.launch { pairingMove(work) }
    }

    internal fun explain(error: Exception): String = when (error) {
        is PinMismatchException -> app.getString(R.string.error_other_key, error.origin)
        is ProtocolException -> app.getString(R.string.error_refused, error.detail)
        is IOException, is ServerUnreachableException -> app.getString(R.string.error_unreachable)
        else -> error.message ?: error.javaClass.simpleName
    }

    /**
     * An error while freeing, in the wording that concerns it.
     */
    private fun explainFreeing(error: Exception): String = when (error) {
        is PinMismatchException -> app.getString(R.string.free_failed_other_key)
        is ProtocolException -> app.getString(R.string.free_failed_refused, error.detail)
        is IOException, is ServerUnreachableException -> app.getString(R.string.free_failed_unreachable)
        else -> app.getString(R.string.free_failed_refused, error.message ?: error.javaClass.simpleName)
    }

    /** The name to present the phone with. */
    internal fun deviceName(): String {
        val named = android.provider.Settings.Global.getString(app.contentResolver, "device_name")
        // A missing or blank device name falls back to the maker and the model.
        return if (!named.isNullOrBlank()) named else "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    private companion object {
        /**
         * In milliseconds, so the run state stays shared for 5 seconds after the last subscriber
         * leaves.
         */
        const val STOP_TIMEOUT = 5_000L
    }
}

/** Pairs with the device described by a scanned QR payload, then records the
 *  result. */
internal suspend fun AppViewModel.pairWithQrCode(text: String) =
    pairingMove {
        // If parsing throws, no pairing is attempted and [pairingMove] turns the error into a Failed
        // step.
        val advertisement = Pairing.parsePayload(text)
        val paired =
            withContext(Dispatchers.IO) {
                // The two parameters after the device name keep their defaults.
                Pairing.pair(
                    advertisement,
                    deviceName(),
                    hardwareId = ThisApp.hardwareId(app),
                    client = app.presentation.client,
                )
            }
        // Reached only when both calls succeed.
        paired(paired)
    }

/** Runs a pairing move, turning any failure other than cancellation into a
 *  `Failed` step with the screen's message. */
internal suspend fun AppViewModel.pairingMove(work: suspend () -> Unit) {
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

/** Applies [lettingGo] for these keys to the sent record. */
internal suspend fun AppViewModel.sentLettingGo(keys: List<String>): SentRecord = app.sent.update { it.lettingGo(keys) }

/** Runs [trashedAndTold] for these keys under [oneRunAtATime], updating the
 *  sent store and reporting through [tellOffloaded]. */
internal suspend fun AppViewModel.tellTrashed(keys: List<String>) {
    // Update and report go in as functions that trashedAndTold calls.
    trashedAndTold(
        keys,
        oneRunAtATime,
        app.sent::update,
        this::tellOffloaded,
    )
}

/** True while the install step is anything but [InstallStep.IDLE]. */
internal fun Flow<InstallStep>.installing(): Flow<Boolean> =
    map { step -> step != InstallStep.IDLE }
