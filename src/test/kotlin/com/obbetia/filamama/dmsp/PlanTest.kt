/*
 * Checks plan, which compares what was sent to the server with what is on the phone now. It yields
 * the changes to send and the set of offloaded items that came back.
 */
package com.obbetia.filamama.dmsp

import org.junit.Assert.assertEquals
import org.junit.Test

class PlanTest {
    /**
     * Both fixtures use the same size 10 and the same "1", so only folder, favourite and offload
     * state differ between the two sides.
     */
    private fun sent(folder: String, favorite: Boolean = false, offloaded: Boolean = false) =
        SentItem(folder, favorite, 10, "1", offloaded)

    private fun phone(folder: String, favorite: Boolean = false) = OnPhone(folder, favorite, 10, "1")

    @Test
    fun planSendsDeletionsOffloadsAndFavourites() {
        val result = plan(
            sent = mapOf(
                "v:gone" to sent("DCIM"),
                "v:freed" to sent("DCIM"),
                "v:starred" to sent("DCIM"),
                "v:back" to sent("DCIM", offloaded = true),
                "v:same" to sent("DCIM"),
            ),
            phone = mapOf(
                "v:new" to phone("DCIM"),
                "v:starred" to phone("DCIM", favorite = true),
                "v:back" to phone("DCIM"),
                "v:same" to phone("DCIM"),
            ),
            listed = setOf("v"),
            folderOps = true,
            freed = setOf("v:freed"),
        )
        // v:freed is in freed, so it becomes an offload. v:gone is missing from the phone, so it
        // becomes a deletion. v:starred gained a favourite. v:new, v:same and v:back give no
        // change here, and the list is expected in key order.
        assertEquals(
            listOf(
                Change.Item("v:freed", offloaded = true),
                Change.Item("v:gone", deleted = true),
                Change.Item("v:starred", favorite = true),
            ),
            result.changes,
        )
        // v:back was sent as offloaded and is on the phone again, so it is reported as returned
        // rather than as a change.
        assertEquals(setOf("v:back"), result.returned)
    }

    @Test
    fun planFoldsFolderRenamesIntoOneMove() {
        // Trip and Trip/Day 1 both move under Travel, one prefix rename, while Other to Kept
        // follows no such rename.
        val sent = mapOf("v:a" to sent("Trip"), "v:b" to sent("Trip/Day 1"), "v:c" to sent("Other"))
        val phone = mapOf("v:a" to phone("Travel"), "v:b" to phone("Travel/Day 1"), "v:c" to phone("Kept"))
        // With folder operations on, the rename folds into one FolderMove and only v:c is filed on
        // its own.
        assertEquals(
            listOf(Change.FolderMove("Trip", "Travel"), Change.Item("v:c", filed = Filed("Kept"))),
            plan(sent, phone, setOf("v"), folderOps = true).changes,
        )
        // With folder operations off, every item whose folder differs is filed separately.
        assertEquals(
            listOf(
                Change.Item("v:a", filed = Filed("Travel")),
                Change.Item("v:b", filed = Filed("Travel/Day 1")),
                Change.Item("v:c", filed = Filed("Kept")),
            ),
            plan(sent, phone, setOf("v"), folderOps = false).changes,
        )
    }
}
