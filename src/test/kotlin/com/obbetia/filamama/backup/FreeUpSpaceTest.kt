/*
 * Drives freeing space end to end under Robolectric. A phone folder holds three camera photos, two
 * of them dated sixty days back, and is paired with a real HomeServer and backed up. The photos
 * are then offered, offloaded and binned through AppViewModel's freeing steps. Each step is a call
 * on the model followed by awaitMain until the freeing state leaves its waiting step, so the order
 * pair, look, free, then answer the trash request is required. The server's library file is read
 * back to check which items it marks as offloaded.
 */
package com.obbetia.filamama.backup

import com.obbetia.filamama.homeserver.HomeServer
import com.obbetia.filamama.homeserver.json
import java.io.File
import kotlin.random.Random
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.media.MediaStoreStub

@RunWith(RobolectricTestRunner::class)
class FreeUpSpaceTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var app: FilamamaBackupApp
    private lateinit var server: HomeServer
    private lateinit var media: MediaStoreStub

    @Before
    fun start() {
        app = hostedApp()
        val phone = folder.newFolder("phone")
        val camera = File(phone, "DCIM/Camera").apply { mkdirs() }
        // Two photos taken sixty days ago, one today.
        val longAgo = System.currentTimeMillis() - 60 * 86_400_000L
        // Seeded random bytes give each photo fixed, distinct content; 3000 and 4000 are the bytes
        // the two old photos free together.
        File(camera, "IMG_1.jpg").apply { writeBytes(Random(1).nextBytes(3000)) }.setLastModified(longAgo)
        File(camera, "IMG_2.jpg").apply { writeBytes(Random(2).nextBytes(4000)) }.setLastModified(longAgo)
        File(camera, "IMG_3.jpg").writeBytes(Random(3).nextBytes(5000))
        media = MediaStoreStub.install(phone)
        shadowOf(app).grantPermissions(*Permissions.toRequest())
        onNetwork(app, wifi = true)
        server = HomeServer(folder.newFolder("home"), "482913", port = 0)
    }

    @After
    fun stop() = server.close()

    /** The keys the server's library holds as offloaded. */
    private fun offloaded(): Set<String> =
        json.parseToJsonElement(File(server.data, "library.json").readText()).jsonObject["assets"]!!.jsonObject.values
            .map { it.jsonObject }
            .filter { it["offloaded"]!!.jsonPrimitive.boolean }
            .map { it["key"]!!.jsonPrimitive.content }
            .toSet()

    @Test
    fun whatIsOlderThanTheKeptDaysIsOffloadedThenBinned() {
        val model = AppViewModel(app)
        model.pairWithQr(server.payload)
        awaitMain { app.local.state.value.lastRun?.outcome == Outcome.DONE }
        assertEquals(3, app.local.state.value.lastRun?.sent)

        model.lookForSpace()
        awaitMain { model.freeing.value !is FreeStep.Looking }
        val offer = model.freeing.value as FreeStep.Offer
        assertEquals(setOf("IMG_1.jpg", "IMG_2.jpg"), offer.selection.items.map { it.name }.toSet())

        model.freeUp(offer)
        awaitMain { model.freeing.value !is FreeStep.Telling }
        val trash = model.freeing.value as FreeStep.Trash
        assertEquals(offer.selection.keys.toSet(), offloaded())

        // The stub accepts the trash request before the model hears the answer.
        media.acceptTrash()
        model.trashAnswered(trash, true)
        awaitMain { model.freeing.value is FreeStep.Done }
        // Two items freed, 3000 + 4000 = 7000 bytes; the photo written today is never offered.
        assertEquals(FreeStep.Done(2, 7000L), model.freeing.value)

        // What is left is newer than the kept days.
        model.lookForSpace()
        awaitMain { model.freeing.value !is FreeStep.Looking }
        assertEquals(FreeStep.Nothing(30), model.freeing.value)
    }
}
