/*
 * Runs the onboarding screens in MainActivity under Robolectric against a real HomeServer and an
 * empty MediaStoreStub phone. Each test launches the activity, waits for a text with the compose
 * rule's await helpers, clicks by string resource, and checks what the app stored. The Compose
 * clock moves only when a test moves it. The scanner and settings activities are answered through
 * the activity shadow's started-for-result intents.
 */
package com.obbetia.filamama.backup

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.zxing.client.android.Intents
import com.obbetia.filamama.backup.ui.FilmPlayer
import com.obbetia.filamama.dmsp.safetyCode
import com.obbetia.filamama.homeserver.HomeServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.media.MediaStoreStub

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * An empty rule: the activity comes from ActivityScenario, and the rule only finds and drives
     * its composables.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private lateinit var app: FilamamaBackupApp
    private lateinit var server: HomeServer

    @Before
    fun start() {
        app = hostedApp()
        MediaStoreStub.install(folder.newFolder("phone"))
        server = HomeServer(folder.newFolder("server"), "482913", port = 0)
        // The welcome film never ends: the clock moves only when the test moves it.
        compose.mainClock.autoAdvance = false
    }

    @After
    fun stop() {
        // Work the pairing scheduled is cancelled and drained before the server closes, so none of
        // it runs on into the next test.
        stopHostedWork(app)
        server.close()
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * onNodeWithText fails unless exactly one node shows the text, so every click also asserts
     * that the text is unique on screen.
     */
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performClick()

    /**
     * Flattens a view tree depth first, each parent before its children; a plain View contributes
     * only itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Native graphics make Robolectric draw real pixels for filmColour to read. At first the film
     * area is not the poster colour. Once the window hands the film a surface and the placeholder
     * fails to play, the TextureView goes and the poster shows; Start still leads to pairing.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun welcomeShowsThePosterWhenTheFilmCannotPlayAndLeadsToPairing() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            fun <T> onScreen(look: (Activity) -> T): T { var seen: T? = null; scenario.onActivity { seen = look(it) }; return seen!! }
            fun textureViews() = onScreen { views(it.window.decorView).filterIsInstance<TextureView>() }
            // The colour drawn at 7/10 of the film's height, where the poster (a plain #283C50
            // picture) lies below the captions.
            fun filmColour(): String {
                val film = compose.onNode(hasContentDescription(text(R.string.welcome_film), substring = true))
                    .fetchSemanticsNode().boundsInWindow
                return onScreen { activity ->
                    val window = activity.window.decorView
                    // The whole decor view is drawn into an ARGB bitmap, and the pixel at the
                    // film's horizontal centre, 70% down its bounds, is returned as hex with alpha
                    // first.
                    val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                    window.draw(Canvas(shot))
                    Integer.toHexString(shot.getPixel(film.center.x.toInt(), (film.top + film.height * 0.7f).toInt()))
                }
            }
            compose.awaitText(text(R.string.welcome_start))
            compose.mainClock.advanceTimeBy(1_000)
            assertNotEquals("ff283c50", filmColour())
            // The window hands the film its surface, as a phone's renderer does (Robolectric's
            // never does); the placeholder film can't be played here.
            textureViews().single().let { view ->
                scenario.onActivity { view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 64, 64) }
            }
            compose.await { textureViews().isEmpty() }
            assertEquals("ff283c50", filmColour())
            click(R.string.welcome_start)
            compose.awaitText(text(R.string.pair_title))
        }
    }

    /**
     * The film's clock starts at the first frame it is given. With frame times in nanoseconds, a
     * first frame an hour after boot reads 0 s, and one 50,000,000 ns later reads 0.05 s, within
     * 0.001.
     */
    @Test
    fun theFilmClockReadsThePlayerNotTheUptime() {
        // A film the player can prepare: ten seconds long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        // The last callback throws, so any call to it fails the test.
        val film = FilmPlayer(app, R.raw.onboarding, 0, onEnd = {}) { throw AssertionError("the film plays") }
        film.onSurfaceTextureAvailable(SurfaceTexture(false), 64, 64)
        film.play()
        shadowOf(Looper.getMainLooper()).idle()
        // The first frames an hour after boot: the film has just begun.
        val frame = 3_600_000_000_000L
        assertEquals(0f, film.seconds(frame))
        assertEquals(0.05f, film.seconds(frame + 50_000_000), 0.001f)
        film.release()
    }

    /**
     * Pairing from a scanned QR text. A URL that is not a pairing payload shows an error and
     * leaves the scan button usable; the server's payload moves on to photos and stores the
     * server's fingerprint and a device.
     */
    @Test
    fun pairsByTheScannedQrText() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.awaitText(text(R.string.welcome_start))
            click(R.string.welcome_start)
            compose.awaitText(text(R.string.pair_scan))
            // The scanner hands back what it read.
            fun scanned(contents: String) {
                click(R.string.pair_scan)
                scenario.onActivity { activity ->
                    val scan = shadowOf(activity).nextStartedActivityForResult.intent
                    shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
                }
            }
            scanned("https://example.com/not-a-pairing")
            compose.awaitText("This QR code is not a Filamama pairing code")
            scanned(server.payload)
            compose.awaitText(text(R.string.photos_title))
            assertTrue(File(app.filesDir, "client.json").readText().contains(server.fingerprint))
            assertNotNull(app.client.read().device)
        }
    }

    @Test
    fun pairsByTypedAddressAndCode() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText(text(R.string.welcome_start))
            click(R.string.welcome_start)
            compose.awaitText(text(R.string.pair_type))
            click(R.string.pair_type)
            compose.awaitText(text(R.string.pair_address))
            // Both fields are cleared before typing; an empty code is left empty rather than
            // typed.
            fun typed(address: String, code: String) {
                compose.onNodeWithText(text(R.string.pair_address)).apply { performTextClearance(); performTextInput(address) }
                compose.onNodeWithText(text(R.string.pair_code)).apply { performTextClearance(); if (code.isNotEmpty()) performTextInput(code) }
                click(R.string.pair_continue)
            }
            typed(server.origin.replace("https://", "http://"), "482913")
            compose.awaitText("Filamama is only reached over https")
            typed(server.origin, "")
            compose.awaitText(text(R.string.pair_code_missing))
            // A wrong code still reaches the safety-code check, derived from the server's
            // fingerprint, and is refused only after the match is confirmed.
            typed(server.origin, "000000")
            compose.awaitText(safetyCode(server.fingerprint))
            click(R.string.confirm_match)
            compose.awaitText(text(R.string.error_refused, "This code does not pair with this server"))
            typed(server.origin, "482913")
            compose.awaitText(safetyCode(server.fingerprint))
            // Saying the codes differ refuses the pairing; Continue then shows the same safety
            // code again, and a match pairs.
            click(R.string.confirm_differ)
            compose.awaitText(text(R.string.confirm_refused))
            click(R.string.pair_continue)
            compose.awaitText(safetyCode(server.fingerprint))
            click(R.string.confirm_match)
            compose.awaitText(text(R.string.photos_title))
            assertEquals(server.fingerprint, app.client.read().server!!.fingerprint)
        }
    }

    /**
     * After pairing, granting permissions and the battery exemption ends onboarding on the Backup
     * tab; from the activity and settings tabs, Back returns there.
     */
    @Test
    fun permissionsAndBackgroundStepsEndOnboardingAndBackReturnsToBackup() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[AppViewModel::class.java].pairWithQr(server.payload) }
            compose.awaitText(text(R.string.photos_title))
            shadowOf(app).grantPermissions(*Permissions.toRequest())
            click(R.string.photos_continue)
            compose.awaitText(text(R.string.sleep_title))
            click(R.string.background_allow)
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
                // The exemption is set before the result arrives, so the app sees it granted when
                // it checks on return.
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
                shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null)
            }
            compose.awaitText(text(R.string.backup_automatic))
            assertTrue(app.local.read().onboarded)
            for (tab in listOf(R.string.tab_activity, R.string.tab_settings)) {
                click(tab)
                compose.await { !compose.texts().contains(text(R.string.backup_automatic)) }
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                compose.awaitText(text(R.string.backup_automatic))
            }
        }
    }
}
