/*
 * Robolectric tests of the app as it starts: the first screen, the generated resources, and the
 * paired tabs. Each test gets the app from hostedApp and stops the Compose clock from advancing on
 * its own, then launches MainActivity through ActivityScenario. The empty compose rule then finds
 * its content. Tests wait for text with awaitText and move between tabs by clicking their labels.
 */
package com.obbetia.filamama.backup

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ActivityScenario
import com.obbetia.filamama.dmsp.ClientState
import com.obbetia.filamama.dmsp.DeviceCredentials
import com.obbetia.filamama.dmsp.ServerIdentity
import com.obbetia.filamama.dmsp.safetyCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: FilamamaBackupApp

    @Before
    fun start() {
        app = hostedApp()
        // The welcome film never ends: the clock moves only when the test moves it.
        compose.mainClock.autoAdvance = false
    }

    @Test
    fun startsOnTheWelcome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // A fresh app opens on the welcome, with the first film title and the start button
            // both shown.
            compose.awaitText(app.getString(R.string.film_1_title))
            compose.awaitText(app.getString(R.string.welcome_start))
        }
    }

    @Test
    fun resourcesHaveTheIdsOfR() {
        val res = app.resources
        // The resource names and the formatted strings, plural and font confirm that R's ids point
        // at this package's real resources.
        assertEquals("com.obbetia.filamama.backup:string/error_refused", res.getResourceName(R.string.error_refused))
        assertEquals("The server refused: busy", app.getString(R.string.error_refused, "busy"))
        assertEquals("2 items sent (3 MB)", res.getQuantityString(R.plurals.sent_summary, 2, "2", "3 MB"))
        assertEquals("com.obbetia.filamama.backup:drawable/ic_check", res.getResourceName(R.drawable.ic_check))
        assertNotNull(res.getDrawable(R.drawable.ic_check, null))
        assertNotNull(ResourcesCompat.getFont(app, R.font.newsreader_medium))
    }

    @Test
    fun activityAndSettingsOpenWhenPaired() {
        // Both states are written before the launch, so MainActivity opens straight onto the
        // paired, onboarded tabs rather than the welcome.
        val server = ServerIdentity(listOf("https://[::1]:5400"), "ab".repeat(32))
        app.client.update { ClientState(server, DeviceCredentials("d1", "Phone", "t")) }
        app.local.update { it.copy(onboarded = true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // hero_never is shown while no backup has run yet.
            compose.awaitText(app.getString(R.string.hero_never))
            compose.onNodeWithText(app.getString(R.string.tab_activity)).performClick()
            compose.awaitText(app.getString(R.string.activity_empty_title))
            compose.onNodeWithText(app.getString(R.string.tab_settings)).performClick()
            // The settings tab shows the safety code derived from the server's fingerprint.
            compose.awaitText(safetyCode(server.fingerprint))
        }
    }
}
