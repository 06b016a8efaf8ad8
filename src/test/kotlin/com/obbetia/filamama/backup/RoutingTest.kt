/*
 * Checks how a run picks among the server's origins. With home only set, a host name never counts
 * as direct; a run that reaches the server moves the origin that answered to the front. The
 * pairing QR is built by hand, with a dead IPv6 literal first and a localhost name second, both
 * meant for the same running server.
 */
package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.PairingPayload
import com.obbetia.filamama.dmsp.Wire
import com.obbetia.filamama.homeserver.HomeServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.media.MediaStoreStub

@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun homeOnlyTakesOnlyDirectOriginsAndARunRemembersTheOriginThatAnswered() {
        val app = hostedApp()
        onNetwork(app, wifi = true)
        shadowOf(app).grantPermissions(*Permissions.toRequest())
        val media = tmp.newFolder("media")
        File(media, "DCIM/Camera").apply { mkdirs() }.resolve("IMG_0001.jpg").writeBytes(ByteArray(2048) { it.toByte() })
        MediaStoreStub.install(media)
        app.local.update { it.copy(settings = it.settings.copy(homeOnly = true)) }
        val server = HomeServer(tmp.newFolder("server"), "482913", port = 0)
        try {
            // A host name is never direct; an IPv6 literal is, and nothing answers at this one.
            val named = "https://localhost:" + server.origin.substringAfterLast(':')
            val dead = "https://[::1]:1"
            val qr = Wire.encodeToString(PairingPayload.serializer(), PairingPayload(1, listOf(dead, named), server.code, server.fingerprint))
            val model = AppViewModel(app)
            model.pairWithQr(qr)
            awaitMain { app.client.read().device != null }

            // The run that follows the pairing, at home only: the one origin that answers is not direct.
            awaitMain { app.local.state.value.lastRun != null }
            assertEquals(Outcome.NOT_HOME, app.local.state.value.lastRun!!.outcome)
            assertNull(app.local.state.value.features)

            // Anywhere: the dead origin is passed over, the next one answers and goes first.
            awaitMain { BackupScheduler.stateNow(app) == RunState.IDLE }
            // Once the pairing's run has ended, the dead origin is put first again so that the
            // next run must pass over it.
            app.client.update { it.copy(server = it.server!!.copy(origins = listOf(dead, named))) }
            // Home only is switched off through the model, and the test waits until the settings
            // show it.
            model.setHomeOnly(false)
            awaitMain { !app.local.state.value.settings.homeOnly }
            model.backUpNow()
            awaitMain { app.local.state.value.lastRun!!.outcome != Outcome.NOT_HOME }
            assertEquals(Outcome.DONE, app.local.state.value.lastRun!!.outcome)
            // The answering name now leads, and the dead origin follows.
            assertEquals(listOf(named, dead), app.client.read().server!!.origins)
        } finally {
            server.close()
        }
    }
}
