/*
 * Unit tests of select, which chooses the backed-up items that may go to free space. held builds
 * an item dated some days before a fixed now, and sent records every given item as sent unchanged.
 */
package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.SentItem
import org.junit.Assert.assertEquals
import org.junit.Test

class FreeUpTest {

    private val day = 86_400_000L
    private val now = 1_000 * day

    /**
     * Keys are external_primary:id and sizes are 100 + id, so IMG_1 weighs 101 bytes.
     */
    private fun held(id: Int, name: String, daysAgo: Long, favorite: Boolean = false, kind: Kind = Kind.PHOTO) =
        Held("external_primary:$id", "DCIM/Camera", favorite, 100L + id, "2024-01-0${id}T00:00:00Z",
            now - daysAgo * day, now - daysAgo * day, name, kind)

    private fun sent(items: List<Held>) = items.associate { it.key to SentItem(it.folder, it.favorite, it.size, it.modifiedAt) }

    @Test
    fun onlyWhatIsOlderThanTheKeptDaysGoes() {
        val old = held(1, "IMG_1.jpg", daysAgo = 31)
        val recent = held(2, "IMG_2.jpg", daysAgo = 10)
        val atTheCutoff = held(3, "IMG_3.jpg", daysAgo = 30)
        val items = listOf(old, recent, atTheCutoff)
        val selection = select(items, sent(items), now, keepDays = 30)
        assertEquals(listOf(old.key), selection.keys)
        assertEquals(old.size, selection.bytes)
        // The cutoff is strict: an item exactly thirty days old stays, and one millisecond later
        // it goes; the keys keep the order of the input list.
        assertEquals(listOf(old.key, atTheCutoff.key), select(items, sent(items), now + 1, keepDays = 30).keys)
    }

    @Test
    fun aFavouriteStaysWithTheVideoItWasTakenWith() {
        val favourite = held(1, "IMG_1.jpg", daysAgo = 90, favorite = true)
        val itsVideo = held(2, "IMG_1.mp4", daysAgo = 90, kind = Kind.VIDEO)
        val plain = held(3, "IMG_3.jpg", daysAgo = 90)
        val items = listOf(favourite, itsVideo, plain)
        // IMG_1.jpg and IMG_1.mp4 share a base name, so the favourite keeps its video as well;
        // only the plain photo goes.
        assertEquals(listOf(plain.key), select(items, sent(items), now, keepDays = 30).keys)
    }

    @Test
    fun whatIsInFlightStays() {
        val pending = held(1, "IMG_1.jpg", daysAgo = 90)
        val done = held(2, "IMG_2.jpg", daysAgo = 90)
        val items = listOf(pending, done)
        assertEquals(listOf(done.key), select(items, sent(items), now, keepDays = 30, inFlight = setOf(pending.key)).keys)
    }
}
