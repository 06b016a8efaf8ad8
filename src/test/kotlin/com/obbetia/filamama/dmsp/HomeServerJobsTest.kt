/*
 * Runs the client's pairing, backup, change and app-fetch jobs against a HomeServer with a 10
 * 000-byte quota, made fresh for each test and closed after it. Items are built from seeded random
 * bytes, so two items with the same size and seed have equal content; this lets the server link
 * one item to another it already holds. Each test pairs through the server's QR payload and works
 * over one Connection, closed by use.
 */
package com.obbetia.filamama.dmsp

import com.obbetia.filamama.homeserver.HomeServer
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The client's jobs against the home media server stand-in, on a free loopback port. */
class HomeServerJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: HomeServer

    /**
     * seed defaults to bytes, so copy (500 bytes, seed 500) matches small byte for byte; the
     * envelope's name is the key after its colon.
     */
    private class Item(override val key: String, bytes: Int, seed: Int = bytes, folder: String = "DCIM/Camera") : LocalItem {
        private val content = Random(seed).nextBytes(bytes)
        override val envelope = Envelope("${key.substringAfter(':')}.jpg", "image/jpeg", "2024-05-01T12:20:30+02:00", folder, false)
        override val modifiedAt = "2024-05-01T10:20:30Z"
        override val size = bytes.toLong()
        override fun open() = content.inputStream()
    }

    @Before fun start() {
        server = HomeServer(folder.newFolder("home"), "482913", quota = 10_000, port = 0)
    }

    @After fun stop() = server.close()

    /**
     * Parses the server's payload and registers as "Test phone", as a QR scan would.
     */
    private fun paired() = runBlocking { Pairing.pair(Pairing.parsePayload(server.payload), "Test phone") }

    private fun connection(paired: Paired) = Connection(paired.identity, paired.device.token)

    @Test
    fun registerPairsWithTheServersCodeOnly() = runBlocking {
        val paired = Pairing.pair(Pairing.parsePayload(server.payload), "Test phone")
        assertEquals(listOf(server.origin), paired.identity.origins)
        assertEquals("Test phone", paired.device.name)
        connection(paired).use { assertEquals(10_000L, it.capabilities().quota?.limitBytes) }

        // A wrong code is refused with 403 invalid-code.
        val wrong = assertThrows(ProtocolException::class.java) {
            runBlocking { Pairing.register(paired.identity, "000000", "Other phone") }
        }
        assertEquals(403 to "invalid-code", wrong.status to wrong.code)
        val unknown = assertThrows(ProtocolException::class.java) {
            runBlocking { Connection(paired.identity, "not-a-token").use { it.capabilities() } }
        }
        // An unknown token reads as the device being unpaired.
        assertTrue(unknown.meansUnpaired)
    }

    @Test
    fun backupSendsOnlyWhatTheServerLacksWithinItsQuota() = runBlocking {
        val store = MemoryStateStore()
        val small = Item("external_primary:1", 500)
        val copy = Item("external_primary:2", 500, seed = 500)
        val resumed = Item("external_primary:3", 4000)
        val large = Item("external_primary:4", 20_000)
        val over = Item("external_primary:5", 6000)
        connection(paired()).use { connection ->
            // The resumed item is held back after its first 1024-byte piece.
            var asks = 0
            // ++asks runs only when the item is resumed, so asks counts that item's questions
            // alone.
            val first = Backup(connection, store, appendBytes = 1024, holdBack = { it == resumed && ++asks == 3 })
                .run(listOf(small, resumed, large))
            // small commits, resumed is left for later, and large, alone beyond the whole quota,
            // fails as TOO_LARGE.
            assertEquals(1, first.committed)
            assertEquals(listOf(resumed.key), first.left)
            assertEquals(mapOf(large.key to TOO_LARGE), first.failures.associate { it.key to it.code })

            // Reusing store lets resumed continue its kept upload in the second run.
            val second = Backup(connection, store, appendBytes = 1024).run(listOf(small, copy, resumed, large, over))
            assertEquals(
                mapOf(small.key to Answered.KNOWN, copy.key to Answered.LINKED, resumed.key to Answered.COMMITTED),
                second.answered,
            )
            // 500 + 4000 held: the 6000 more would pass the 10 000-byte quota.
            assertEquals(mapOf(large.key to TOO_LARGE, over.key to QUOTA_EXCEEDED), second.failures.associate { it.key to it.code })
            // Only the rest of the resumed upload went again.
            assertEquals(4000L - 1024 + 6000, second.bytesSent)
            // Only the item refused for quota stays pending; large, too large outright, is not
            // kept.
            assertEquals(setOf(over.key), store.read().pending.keys)
        }
    }

    @Test
    fun changesAreAppliedByTheServer() = runBlocking {
        val favorite = Item("external_primary:1", 300, folder = "DCIM/Trip")
        val freed = Item("external_primary:2", 400, folder = "DCIM/Trip")
        connection(paired()).use { connection ->
            Backup(connection, MemoryStateStore()).run(listOf(favorite, freed))
            val results = Changes(connection).send(listOf(
                Change.FolderMove("DCIM/Trip", "Pictures/Trip"),
                Change.Item(favorite.key, favorite = true),
                Change.Item(freed.key, offloaded = true),
                Change.Item("external_primary:9", favorite = true),
            ))
            // Results come back in the order of the changes sent; an unknown key gives not-found.
            assertEquals(listOf("applied", "applied", "applied", "not-found"), results.map { it.status })
            // The folder move reports two assets, the two items backed up into DCIM/Trip.
            assertEquals(2, results[0].assets)
            assertEquals(true, results[2].offloaded)
        }
    }

    @Test
    fun fetchAppTakesTheNewestApkOnceItChanged() = runBlocking {
        val into = File(folder.root, "update.apk")
        connection(paired()).use { connection ->
            assertEquals(AppFetch.None, connection.fetchApp(null, into))

            // The older modification time makes new.apk the newest, so its bytes are the ones
            // fetched.
            File(server.apps, "old.apk").apply { writeBytes(Random(1).nextBytes(100)) }.setLastModified(1_000_000_000_000)
            val newest = Random(2).nextBytes(3000)
            File(server.apps, "new.apk").apply { writeBytes(newest) }.setLastModified(1_700_000_000_000)
            val fetched = connection.fetchApp(null, into) as AppFetch.Fetched
            assertArrayEquals(newest, into.readBytes())
            // Handing back the etag of the last fetch gives Unchanged.
            assertEquals(AppFetch.Unchanged, connection.fetchApp(fetched.etag, into))
        }
    }
}
