/*
 * Drives MainActivity under Robolectric and checks what the backup and settings tabs show and
 * store. The first test writes states straight into app.local and app.progress, then awaits the
 * hero text and button each state shows. The second pairs with a HomeServer on a free port. It
 * checks that each settings tap reaches local.json and the constraints of the unique periodic work
 * "filamama-backup". Both tests read the stored files back as the app does at its next start, so
 * the asserts cover what persists and not only what is on screen.
 */
package com.obbetia.filamama.backup

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.NetworkType
import androidx.work.WorkManager
import com.obbetia.filamama.dmsp.ClientState
import com.obbetia.filamama.dmsp.DeviceCredentials
import com.obbetia.filamama.dmsp.FileStateStore
import com.obbetia.filamama.dmsp.Phase
import com.obbetia.filamama.dmsp.Progress
import com.obbetia.filamama.dmsp.ServerIdentity
import com.obbetia.filamama.dmsp.safetyCode
import com.obbetia.filamama.homeserver.HomeServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set in start before each test; every helper below reads resources and files through it.
     */
    private lateinit var app: FilamamaBackupApp

    @Before
    fun start() {
        app = hostedApp()
        // The welcome film never ends: the clock moves only when the test moves it.
        compose.mainClock.autoAdvance = false
    }

    /**
     * Formats resources as the screen does, so awaited texts match with their placeholders filled
     * in.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** What the app finds in local.json and client.json, as at its next start. */
    private fun stored() = localStore(File(app.filesDir, "local.json")).read()
    /**
     * Reads client.json afresh rather than app.client's state, so a null device here means the
     * unpairing reached the file.
     */
    private fun pairing() = FileStateStore(File(app.filesDir, "client.json")).read()

    @Test
    fun backupTabShowsEachStateWithItsOneButtonAndPairAgainUnpairs() {
        // Wi-Fi, granted permissions, a stored pairing and onboarded are all set before launch, so
        // the app opens on the backup tab with no run yet.
        onNetwork(app, wifi = true)
        shadowOf(app).grantPermissions(*Permissions.toRequest())
        app.client.update { ClientState(ServerIdentity(listOf("https://localhost:5400"), "ab".repeat(32)), DeviceCredentials("d1", "Phone", "t")) }
        app.local.update { it.copy(onboarded = true) }
        val now = System.currentTimeMillis()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText(text(R.string.hero_never))
            compose.awaitText(text(R.string.backup_now))

            // A run going: the worker is started and waits for the run lock, as it does behind any
            // other run; the progress is what its listener publishes.
            check(oneRunAtATime.tryLock())
            // Unlocking in finally frees the run lock even when an await in between fails.
            try {
                compose.onNodeWithText(text(R.string.backup_now)).performClick()
                compose.awaitText(text(R.string.hero_running))
                // Backing up 2 of 5: the status string takes both counts as text, hence "2" and
                // "5" below.
                app.progress.value = Progress(Phase.BACKING_UP, 2, 5, 200)
                compose.awaitText(text(R.string.status_sending_counted, "2", "5"))
                // Stopping while the worker still waits on the lock leaves the app paused; the
                // step after the lock sets paused back to false.
                compose.onNodeWithText(text(R.string.backup_stop)).performClick()
                compose.awaitText(text(R.string.hero_paused))
                compose.awaitText(text(R.string.backup_resume))
                // Cleared so that the progress does not linger over the states set below.
                app.progress.value = null
            } finally {
                oneRunAtATime.unlock()
            }

            // Unpausing and recording a DONE run switch the hero to its done text.
            app.local.update { it.copy(paused = false).recording(LastRun(now, Outcome.DONE, sent = 3)) }
            compose.awaitText(text(R.string.hero_done))

            val failed = FailedItem("IMG_0001.jpg", "DCIM/Camera", "too-large", "")
            // A SOME_FAILED run with one FailedItem picks the plural form for 1 and offers the
            // list, which names the item.
            app.local.update { it.recording(LastRun(now, Outcome.SOME_FAILED, failed = 1), null, listOf(failed)) }
            compose.awaitText(app.resources.getQuantityString(R.plurals.hero_some_failed, 1, 1))
            compose.onNodeWithText(text(R.string.failed_show)).performClick()
            compose.awaitText(text(R.string.failed_title))
            compose.awaitText("IMG_0001.jpg")
            compose.onNodeWithText(text(R.string.ok)).performClick()

            // After a REMOVED run the hero offers pair again. Tapping it drops the device from
            // client.json, clears the last run, runs and failed items in local.json, and brings
            // back the welcome.
            app.local.update { it.recording(LastRun(now, Outcome.REMOVED)) }
            compose.awaitText(text(R.string.hero_removed))
            compose.onNodeWithText(text(R.string.pair_again)).performClick()
            compose.awaitText(text(R.string.welcome_start))
            assertNull(pairing().device)
            assertNull(stored().lastRun)
            assertTrue(stored().runs.isEmpty() && stored().failedItems.isEmpty())
        }
    }

    @Test
    fun settingsChangeLocalJsonAndRefitTheWorksThenUnpairAsks() {
        // Port 0 lets the server take a free port; "482913" is the code it accepts for pairing.
        val server = HomeServer(tmp.newFolder("server"), "482913", port = 0)
        app.local.update { it.copy(onboarded = true) }
        // The constraints of the first unfinished work under the unique name, or null while none
        // is scheduled; the awaits poll it until the work is refitted.
        fun periodic() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("filamama-backup").get()
            .firstOrNull { !it.state.isFinished }?.constraints
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { ViewModelProvider(it)[AppViewModel::class.java].pairWithQr(server.payload) }
                compose.awaitText(text(R.string.tab_settings))
                // Past the welcome film, the screens come to rest by themselves (scrolling needs it).
                compose.mainClock.autoAdvance = true
                compose.onNodeWithText(text(R.string.tab_settings)).performClick()
                // The safety code drawn from the server's fingerprint appears only once pairing
                // has finished.
                compose.awaitText(safetyCode(server.fingerprint))
                // With the default settings the periodic work needs an unmetered network; choosing
                // EVERYTHING on mobile data relaxes this to any connection.
                compose.await { periodic()?.requiredNetworkType == NetworkType.UNMETERED }

                compose.onNodeWithText(text(R.string.settings_mobile)).performScrollTo().performClick()
                compose.awaitText(text(R.string.settings_mobile_everything))
                compose.onNodeWithText(text(R.string.settings_mobile_everything)).performClick()
                compose.await { stored().settings.onMobileData == MobileData.EVERYTHING }
                compose.await { periodic()?.requiredNetworkType == NetworkType.CONNECTED }

                // Charging is off at first; turning it on must reach both local.json and the
                // work's constraints.
                assertEquals(false, periodic()?.requiresCharging())
                compose.onNodeWithText(text(R.string.settings_charging)).performScrollTo().performClick()
                compose.await { stored().settings.chargingOnly }
                compose.await { periodic()?.requiresCharging() == true }

                compose.onNodeWithText(text(R.string.settings_home)).performScrollTo().performClick()
                // Home only is checked in local.json alone; no work constraint is asserted for it.
                compose.await { stored().settings.homeOnly }

                compose.onNodeWithText(text(R.string.settings_keep)).performScrollTo().performClick()
                // Keep opens a list of choices. Picking 90 days stores it and leaves the network
                // constraint as EVERYTHING set it.
                compose.awaitText(text(R.string.settings_keep_value, 90))
                compose.onNodeWithText(text(R.string.settings_keep_value, 90)).performClick()
                compose.await { stored().settings.keepDays == 90 }
                assertEquals(NetworkType.CONNECTED, periodic()?.requiredNetworkType)
                compose.onNodeWithText("1.0").performScrollTo().assertIsDisplayed()

                compose.onNodeWithText(text(R.string.unpair)).performScrollTo().performClick()
                compose.awaitText(text(R.string.unpair_title))
                // Unpair asks first: the device stays in client.json until the dialog is
                // confirmed.
                assertNotNull(pairing().device)
                // The welcome film comes back, and never ends.
                compose.mainClock.autoAdvance = false
                compose.onNodeWithText(text(R.string.unpair_confirm)).performClick()
                compose.await { pairing().device == null }
                compose.awaitText(text(R.string.welcome_start))
            }
        } finally {
            // Closed in finally, so the server stops even when an await fails.
            server.close()
        }
    }
}
