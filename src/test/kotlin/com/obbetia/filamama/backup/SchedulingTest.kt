/*
 * Tests how pairing, stopping and the mobile-data settings drive WorkManager's backup works under
 * Robolectric, with a real HomeServer and a camera folder the tests add files to. Each step calls
 * AppViewModel, then polls with awaitMain until the last run's outcome, the unique works' states
 * and BackupScheduler's run state agree. Work is read back by unique name to check whether it is
 * live and which network it needs.
 */
package com.obbetia.filamama.backup

import androidx.work.NetworkType
import androidx.work.WorkManager
import com.obbetia.filamama.homeserver.HomeServer
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.media.MediaStoreStub

@RunWith(RobolectricTestRunner::class)
class SchedulingTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var app: FilamamaBackupApp
    private lateinit var server: HomeServer
    private lateinit var camera: File

    /** The periodic, new-media and stale-check works, by their unique names. */
    private val works = listOf("filamama-backup", "filamama-backup-new-media", "filamama-attention")

    @Before
    fun start() {
        app = hostedApp()
        val phone = folder.newFolder("phone")
        camera = File(phone, "DCIM/Camera").apply { mkdirs() }
        File(camera, "IMG_1.jpg").writeBytes(Random(1).nextBytes(3000))
        MediaStoreStub.install(phone)
        shadowOf(app).grantPermissions(*Permissions.toRequest())
        onNetwork(app, wifi = true)
        server = HomeServer(folder.newFolder("home"), "482913", port = 0)
    }

    @After
    fun stop() = server.close()

    private fun infos(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /**
     * A unique name is live while any of its work is not finished; an empty list is not live.
     */
    private fun live(name: String) = infos(name).any { !it.state.isFinished }

    private fun idle() = BackupScheduler.stateNow(app) == RunState.IDLE

    @Test
    fun pairingSchedulesTheWorksStopCancelsThemResumeBringsThemBack() {
        val model = AppViewModel(app)
        model.pairWithQr(server.payload)
        // Pairing starts a run that sends IMG_1 and schedules all three works.
        awaitMain { app.local.state.value.lastRun?.outcome == Outcome.DONE && works.all(::live) }

        model.stop()
        awaitMain { works.none(::live) }
        assertEquals(Outcome.STOPPED, app.local.state.value.lastRun?.outcome)

        File(camera, "IMG_2.jpg").writeBytes(Random(2).nextBytes(3000))
        // Backing up after a stop brings the works back, and only the new IMG_2 is sent.
        model.backUpNow()
        awaitMain { app.local.state.value.lastRun?.outcome == Outcome.DONE && works.all(::live) && idle() }
        assertEquals(1, app.local.state.value.lastRun?.sent)

        // A run underway (the test holds the run lock, so the run waits in it): the notification's Stop.
        runBlocking { oneRunAtATime.lock() }
        model.backUpNow()
        awaitMain { BackupScheduler.stateNow(app) == RunState.RUNNING }
        Notifications.foreground(app, null).notification.actions.single().actionIntent.send()
        awaitMain { works.none(::live) && idle() }
        oneRunAtATime.unlock()
        assertEquals(Outcome.STOPPED, app.local.state.value.lastRun?.outcome)
        assertTrue(app.local.state.value.paused)
    }

    @Test
    fun onMobileDataTheRunWaitsForWifiUntilMoreIsAllowed() {
        File(camera, "VID_1.mp4").writeBytes(Random(3).nextBytes(5000))
        onNetwork(app, wifi = false)
        val model = AppViewModel(app)
        model.setMobileData(MobileData.NOTHING)
        model.pairWithQr(server.payload)
        // Nothing goes on mobile data: WorkManager holds the run for an unmetered network.
        awaitMain { BackupScheduler.stateNow(app) == RunState.WAITING }
        // The run is held by WorkManager's constraint, not by the app, so the queued work must ask
        // for an unmetered network.
        assertEquals(listOf(NetworkType.UNMETERED), infos("filamama-backup-now").map { it.constraints.requiredNetworkType })

        // Photos only: the photo goes, the film waits for Wi-Fi.
        model.setMobileData(MobileData.PHOTOS)
        awaitMain { app.local.state.value.lastRun?.outcome == Outcome.WAITING_FOR_WIFI && live("filamama-backup-on-wifi") && idle() }
        // One photo is sent and one film is waiting; the waiting part is queued under its own
        // name, which also needs an unmetered network.
        assertEquals(1 to 1, app.local.state.value.lastRun!!.let { it.sent to it.waiting })
        assertEquals(listOf(NetworkType.UNMETERED), infos("filamama-backup-on-wifi").map { it.constraints.requiredNetworkType })

        // Everything: the run starts again and sends the film.
        model.setMobileData(MobileData.EVERYTHING)
        awaitMain { app.local.state.value.lastRun?.outcome == Outcome.DONE }
        // Only the film is left to send once everything may go on mobile data.
        assertEquals(1, app.local.state.value.lastRun?.sent)
    }
}
