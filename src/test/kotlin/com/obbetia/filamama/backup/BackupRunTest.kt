/*
 * Full backup runs under Robolectric, with a phone gallery in a temporary folder and a HomeServer
 * on loopback. Each test pairs a model by the server's QR payload, grants the permissions, then
 * calls backUp and checks the outcome. It also checks the server's library.json, the UI text and
 * the notifications. Work inside a run is hooked by watching app.progress on
 * Dispatchers.Unconfined, so the hook runs at that step before the run continues.
 */
package com.obbetia.filamama.backup

import android.app.Notification
import android.app.NotificationManager
import android.text.format.Formatter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.obbetia.filamama.dmsp.Phase
import com.obbetia.filamama.dmsp.sha256Hex
import com.obbetia.filamama.homeserver.Asset
import com.obbetia.filamama.homeserver.HomeServer
import com.obbetia.filamama.homeserver.json
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.media.MediaStoreStub

/**
 * Backup runs (issue 6), with the media stand-in as the phone's gallery and the server stand-in on
 * loopback. A run's progress is watched on the worker's own thread (Dispatchers.Unconfined), so
 * what the test does at a step happens before the run goes on.
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BackupRunTest {
    /**
     * The empty compose rule attaches to whatever activity a test launches; TemporaryFolder holds
     * both the phone and the server data.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val temp = TemporaryFolder()
    private lateinit var app: FilamamaBackupApp
    private lateinit var phone: File
    private lateinit var notifications: NotificationManager

    @Before
    fun start() {
        // The clock is stopped because the welcome film never ends on its own.
        app = hostedApp()
        compose.mainClock.autoAdvance = false
        // On Wi-Fi, which the default settings wait for.
        onNetwork(app, wifi = true)
        phone = temp.newFolder("phone")
        MediaStoreStub.install(phone)
        // Notifications are read through Robolectric's shadow of this manager.
        notifications = app.getSystemService(NotificationManager::class.java)!!
    }

    /** A picture, film or sound of [bytes] random bytes at [path] in the phone's gallery. */
    private fun media(path: String, bytes: Int) = File(phone, path).apply { parentFile!!.mkdirs(); writeBytes(Random.nextBytes(bytes)) }

    /** Pairs by the QR text as the onboarding does; the user then grants the permissions. */
    private fun AppViewModel.pairedWith(server: HomeServer) = apply {
        // Waiting until the client holds a device makes sure pairing has finished before
        // permissions are granted and a run starts.
        pairWithQr(server.payload)
        compose.await { app.client.read().device != null }
        shadowOf(app).grantPermissions(*Permissions.toRequest())
    }

    /**
     * Null when no notification with that id is shown.
     */
    private fun title(id: Int) = shadowOf(notifications).getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun aRunSendsWhatIsNewAndTellsHowItEnded() {
        val data = temp.newFolder("server")
        // The four 10,000-byte files fit the quota of 100_000; the later 60,000-byte film added to
        // 50,000 already sent does not, and that run ends FULL.
        val server = HomeServer(data, "HOME42", quota = 100_000)
        val files = listOf("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Pictures/Trips/c.png", "Movies/film.mp4")
            .associateWith { media(it, 10_000) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var model: AppViewModel
            // The model comes from the activity's provider, so the screens checked below show this
            // model's state.
            scenario.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
            model.pairedWith(server).finishOnboarding()

            val done = compose.backUp(model)
            assertEquals(Outcome.DONE to 4, done.outcome to done.sent)
            // The assets map in library.json is decoded so each file's folder, name and sha256 can
            // be compared with the phone's bytes.
            val held = json.decodeFromJsonElement(MapSerializer(String.serializer(), Asset.serializer()),
                json.parseToJsonElement(File(data, "library.json").readText()).jsonObject.getValue("assets")).values
            assertEquals(files.mapValues { sha256Hex(it.value.readBytes()) },
                held.associate { "${it.envelope.folder}/${it.envelope.originalName}" to it.sha256 })
            compose.awaitText(app.getString(R.string.hero_done))
            compose.onNodeWithText(app.getString(R.string.tab_activity)).performClick()
            // The activity summary uses the plural with the count and the size formatted as the
            // app formats it.
            compose.awaitText(app.resources.getQuantityString(R.plurals.sent_summary, 4, "4", Formatter.formatShortFileSize(app, done.bytesSent)))

            // Nothing new on the phone, so the second run ends UP_TO_DATE.
            assertEquals(Outcome.UP_TO_DATE, compose.backUp(model).outcome)

            // A picture that leaves the phone once the run has listed it can't be read.
            media("DCIM/Camera/d.jpg", 10_000)
            val gone = media("DCIM/Camera/gone.jpg", 10_000)
            // Deleted on the worker's thread as the CHECKING phase arrives, after the run has
            // listed the file and before it reads it. So d.jpg is sent and gone.jpg fails as
            // unreadable.
            GlobalScope.launch(Dispatchers.Unconfined) { app.progress.first { it?.phase == Phase.CHECKING }; gone.delete() }
            val some = compose.backUp(model)
            assertEquals(Outcome.SOME_FAILED to 1, some.outcome to some.sent)
            assertEquals(listOf(Triple("gone.jpg", "DCIM/Camera", "unreadable")),
                app.local.state.value.failedItems.map { Triple(it.name, it.folder, it.code) })

            media("Movies/long.mp4", 60_000)
            assertEquals(Outcome.FULL, compose.backUp(model).outcome)
        }
        server.close()
    }

    @Test
    fun aRunTellsWhenTheServerIsAwayAnotherOrHasRemovedThePhone() {
        val data = temp.newFolder("server")
        var server = HomeServer(data, "HOME42")
        // The port is kept so that later servers start on the address the phone paired with.
        val port = server.origin.substringAfterLast(':').toInt()
        // This model is built without an activity; only outcomes and notifications are checked
        // here.
        val model = AppViewModel(app).pairedWith(server)
        media("DCIM/Camera/a.jpg", 10_000)

        server.close()
        // With the server closed, the run ends NOT_HOME.
        assertEquals(Outcome.NOT_HOME, compose.backUp(model).outcome)

        // A fresh data folder on the same port answers as a server the phone didn't pair with, so
        // the run ends OTHER_SERVER.
        server = HomeServer(temp.newFolder("other"), "HOME42", port = port)
        assertEquals(Outcome.OTHER_SERVER, compose.backUp(model).outcome)
        server.close()

        // The home server again, with this phone removed from its devices.
        val library = File(data, "library.json")
        // Only the devices entry is replaced, with an empty object, and the rest of the library
        // stays, so the phone is unknown to its own server.
        library.writeText(JsonObject(json.parseToJsonElement(library.readText()).jsonObject + ("devices" to JsonObject(emptyMap()))).toString())
        server = HomeServer(data, "HOME42", port = port)
        assertEquals(Outcome.REMOVED, compose.backUp(model).outcome)
        // The removal is also told by the notification with id 2.
        assertEquals(app.getString(R.string.hero_removed), title(2))
        server.close()
    }

    @Test
    fun theProgressShowsWithStopAndAWeekWithoutBackupIsTold() {
        val server = HomeServer(temp.newFolder("server"), "HOME42")
        val model = AppViewModel(app).pairedWith(server)
        media("Movies/film.mp4", 100_000)

        // The first progress posts the notification; the next one finds it shown.
        var shown: Notification? = null
        // drop(1) skips the first progress, which posts notification 1, so on the second the read
        // finds it showing.
        GlobalScope.launch(Dispatchers.Unconfined) { app.progress.filterNotNull().drop(1).first(); shown = shadowOf(notifications).getNotification(1) }
        assertEquals(Outcome.DONE, compose.backUp(model).outcome)
        assertEquals(app.getString(R.string.notification_title), shown!!.extras.getString(Notification.EXTRA_TITLE))
        // The progress notification has exactly one action, Stop, whose intent goes to
        // StopReceiver.
        val stop = shown!!.actions.single()
        assertEquals(app.getString(R.string.notification_stop), stop.title.toString())
        assertEquals(StopReceiver::class.java.name, shadowOf(stop.actionIntent).savedIntent.component!!.className)
        // Once the run ends, the progress notification is gone.
        assertNull(title(1))

        // 8 × 86,400,000 ms puts the last backup eight days back.
        app.local.update { it.copy(backedUpAt = System.currentTimeMillis() - 8 * 86_400_000L) }
        // The stale check runs through WorkManager, and the test waits until notification 4 is
        // shown.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(StaleCheckWorker::class.java))
        compose.await { title(4) != null }
        // The quantity 8 picks the plural and also fills its number.
        assertEquals(app.resources.getQuantityString(R.plurals.alert_stale_title, 8, 8), title(4))
        server.close()
    }
}
